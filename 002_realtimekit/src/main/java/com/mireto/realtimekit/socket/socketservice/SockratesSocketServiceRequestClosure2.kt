/*
 * Sends one request over the socket client and suspends until a matching response arrives or a
 * timeout expires. It fills in defaults for the response event, message id and timeout, and
 * registers a ResponseListener that completes a shared deferred. It then sends the payload and
 * awaits that deferred under withTimeout. The finally block unsubscribes the listeners on every
 * outcome.
 */
package com.mireto.realtimekit.socket.socketservice

import com.mireto.realtimekit.internal.sockrates.SendFailureReason
import com.mireto.realtimekit.observability.RtkLogger
import com.mireto.realtimekit.utils.Result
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
  private val timeoutMillis: Long?,
  private val errorEvent: Int?,
  private val payload: ByteArray
) : suspend (CoroutineScope) -> ByteArray {
  override suspend fun invoke(scope: CoroutineScope): ByteArray {
    val finalResponseEvent = responseEvent ?: event
    val requestMessageId = messageId ?: SockratesSocketService.generateMessageId(service.peerId)
    val finalTimeoutMillis = timeoutMillis ?: service.defaultRequestTimeoutMillis
    // The deferred is a child of the caller's Job, so cancelling the calling coroutine also
    // cancels the wait.
    val deferred = CompletableDeferred<ByteArray>(scope.coroutineContext[Job])

    val responseListener =
      SockratesSocketService.ResponseListener(
        event,
        requestMessageId,
        errorEvent,
        deferred,
        RtkLogger
      )
    service.wsClient.subscribe(finalResponseEvent, responseListener)
    // The same listener also watches event 65535 and, if given, the error event, so any of them
    // can complete the deferred.
    service.wsClient.subscribe(65535, responseListener)
    errorEvent?.let { service.wsClient.subscribe(it, responseListener) }

    try {
      val result = service.wsClient.send(event, requestMessageId, payload)
      // A failed send becomes an exception, so the generic catch below logs it, cancels the
      // deferred and rethrows.
      if (result is Result.Failure) {
        when (val error = result.value) {
          is SendFailureReason.Other -> throw Exception(error.cause.message)
          is SendFailureReason.SocketNotConnected -> throw Exception("Socket not connected")
        }
      }

      return withTimeout(finalTimeoutMillis) {
        deferred.await()
      }
    } catch (e: TimeoutCancellationException) {
      RtkLogger.error(
        "SocketService::request timeout after ${finalTimeoutMillis}ms for event $finalResponseEvent"
      )
      deferred.cancel()
      throw ResponseTimeoutException("Response timeout after ${finalTimeoutMillis}ms for event $finalResponseEvent")
    } catch (e: Exception) {
      RtkLogger.error("SocketService::request for $finalResponseEvent failed", e)
      deferred.cancel()
      throw e
    } finally {
      service.wsClient.unsubscribe(finalResponseEvent, responseListener)
      service.wsClient.unsubscribe(65535, responseListener)
      errorEvent?.let { service.wsClient.unsubscribe(it, responseListener) }
    }
  }
}
