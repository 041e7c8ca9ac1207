/*
 * Sends a request over the data channel and waits for its reply. A deferred is registered in the
 * channel's pendingRequests map, guarded by channelLock, under the request's bolt id. The
 * serialised request is sent, and a block built from that deferred runs under a timeout that
 * scales with the pending count. The entry is removed afterwards, whatever the outcome.
 */
package com.mireto.realtimekit.internal.media.webrtc.datachannel

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlin.concurrent.withLock
import kotlin.time.Duration.Companion.milliseconds

internal class DataChannelRequestClosure2(
    private val data: DCMessage,
    private val channel: DataChannel,
) : suspend (CoroutineScope) -> DCMessage {
    override suspend fun invoke(scope: CoroutineScope): DCMessage {
        val request = DataChannel.createRequest(data)
        val id = request.bolt?.id ?: throw Exception("Bolt id not found")
        val deferred = CompletableDeferred<DCMessage>()
        // The count is read after inserting, so it includes this request; an existing entry with
        // the same id is replaced.
        val pendingRequestsCount =
            channel.channelLock.withLock {
                channel.pendingRequests[id] = deferred
                channel.pendingRequests.size
            }

        try {
            val isSent = channel.rtcDataChannel.send(DataChannel.serialise(request))
            if (!isSent) {
                throw Exception("Failed to send request")
            } else {
                // The timeout grows with the number of requests still waiting for a reply.
                val timeoutMillis = (5 + 0.1 * pendingRequestsCount) * 1000
                // With 10 pending requests, (5 + 0.1 * 10) * 1000 gives a 6000 ms timeout.
                return withTimeout(
                    timeoutMillis.toLong().milliseconds,
                    DataChannelRequestClosure2x1(deferred),
                )
            }
        } catch (e: TimeoutCancellationException) {
            // TimeoutCancellationException is itself an Exception, so this handler must stay ahead
            // of the generic one for timeouts to be rethrown as plain exceptions.
            deferred.cancel()
            throw Exception("Request timeout $e")
        } catch (e: Exception) {
            deferred.cancel()
            throw e
        } finally {
            // Runs on success, failure and timeout alike, so the entry never outlives the call.
            channel.channelLock.withLock {
                channel.pendingRequests.remove(id)
            }
        }
    }
}
