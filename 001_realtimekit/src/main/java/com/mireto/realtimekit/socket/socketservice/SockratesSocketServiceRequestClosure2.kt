/*
 * Runs one request/reply exchange for SockratesSocketService. A ResponseListener is subscribed to
 * the response event, ERROR_EVENT and any errorEvent before sending, so an early reply is not
 * missed. The call then suspends until the listener completes a deferred or the timeout expires.
 */
package com.mireto.realtimekit.socket.socketservice

import com.mireto.realtimekit.internal.sockrates.SendFailureReason
import com.mireto.realtimekit.observability.RtkLogger
import com.mireto.realtimekit.utils.Result
import kotlin.time.Duration
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

internal class SockratesSocketServiceRequestClosure2(
    private val responseEvent: Int?,
    private val event: Int,
    private val messageId: String?,
    private val service: SockratesSocketService,
    private val timeout: Duration?,
    private val errorEvent: Int?,
    private val payload: ByteArray?,
) : suspend (CoroutineScope) -> ByteArray? {
    override suspend fun invoke(scope: CoroutineScope): ByteArray? {
        // With no responseEvent, the reply is awaited on the request's own event; for example,
        // request(event = 5) listens on 5.
        val finalResponseEvent = responseEvent ?: event
        // A caller-supplied messageId is used as is; otherwise one is generated from peerId. The
        // same id goes to both the send and the listener.
        val requestMessageId = messageId ?: SockratesSocketService.generateMessageId(service.peerId)
        val finalTimeout = timeout ?: service.defaultRequestTimeout

        // The deferred is parented to the caller's Job, so cancelling the caller cancels the wait.
        // The catches below cancel it so that an unfinished child does not keep the parent open.
        val responseDeferred = CompletableDeferred<ByteArray?>(scope.coroutineContext[Job])
        val responseListener = SockratesSocketService.ResponseListener(
            event,
            requestMessageId,
            errorEvent,
            responseDeferred,
            RtkLogger,
        )

        // Listen for the response, the generic error event and the optional request-specific error event
        service.wsClient.subscribe(finalResponseEvent, responseListener)
        service.wsClient.subscribe(SocketService.ERROR_EVENT, responseListener)
        errorEvent?.let { service.wsClient.subscribe(it, responseListener) }

        return try {
            val sendResult = service.wsClient.send(event, requestMessageId, payload)
            // A send failure becomes a plain Exception, which the generic catch below logs and
            // rethrows after cancelling the deferred.
            if (sendResult is Result.Failure) {
                throw when (val error = sendResult.value as SendFailureReason) {
                    is SendFailureReason.Other -> {
                        Exception(error.cause.message)
                    }

                    is SendFailureReason.SocketNotConnected -> {
                        Exception("Socket not connected")
                    }
                }
            }
            withTimeout(finalTimeout, SockratesSocketServiceRequestClosure2x2(responseDeferred))
        } catch (e: TimeoutCancellationException) {
            RtkLogger.error("SocketService::request timeout after $finalTimeout for event $finalResponseEvent")
            responseDeferred.cancel()
            throw ResponseTimeoutException("Response timeout after $finalTimeout for event $finalResponseEvent")
        } catch (e: Exception) {
            RtkLogger.error("SocketService::request for $finalResponseEvent failed", e)
            responseDeferred.cancel()
            throw e
        } finally {
            // Runs on success, failure and timeout, removing the same three subscriptions made
            // before the send.
            service.wsClient.unsubscribe(finalResponseEvent, responseListener)
            service.wsClient.unsubscribe(SocketService.ERROR_EVENT, responseListener)
            errorEvent?.let { service.wsClient.unsubscribe(it, responseListener) }
        }
    }
}
