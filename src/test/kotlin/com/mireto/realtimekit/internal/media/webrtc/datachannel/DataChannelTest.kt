/*
 * Connects two in-process WebRTC peer connections over one data channel, wraps each end in a
 * DataChannel, and checks that a request from one end completes with the reply the other end sends
 * back. Each end's raw channel messages are passed to its own DataChannel through receive: the
 * server end answers them from its collector, and the client end's collector is what lets the
 * pending request complete. Both collectors run in a scope that is cancelled in finally, so they
 * never outlive the test.
 */
package com.mireto.realtimekit.internal.media.webrtc.datachannel

import com.mireto.realtimekit.internal.media.logger.IMediaClientLogger
import com.shepeliev.webrtckmp.OfferAnswerOptions
import com.shepeliev.webrtckmp.PeerConnection
import com.shepeliev.webrtckmp.RtcConfiguration
import com.shepeliev.webrtckmp.onDataChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataChannelTest {
    private val logger = object : IMediaClientLogger {
        override fun traceLog(message: String) = Unit
        override fun traceWarning(message: String) = Unit
        override fun traceError(message: String) = Unit
        override fun traceError(message: String, throwable: Throwable) = Unit
    }

    /**
     * Hands raw channel bytes to processMessage as a single DCMessageChunked under a fresh id from
     * generateId, so the test does no chunking of its own; the server collector below treats a
     * null result as a message that needs no answer.
     */
    private fun DataChannel.receive(bytes: ByteArray) =
        processMessage(DCMessageChunked(DCMessage.generateId(), 1, 0, bytes.decodeToString()))

    @Test
    fun requestCompletesWithTheResponseToItsBoltId() = runBlocking {
        // SupervisorJob keeps one failing collector from cancelling the other, and
        // Dispatchers.Default runs the collectors off the runBlocking thread.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        try {
            val a = PeerConnection(RtcConfiguration())
            val b = PeerConnection(RtcConfiguration())
            val rtcA = a.createDataChannel("media")!!
            // Negotiation in the usual order: each side sets its own local description before the
            // other side takes it as remote, and only then can b see the channel a created.
            val offer = a.createOffer(OfferAnswerOptions()).also { a.setLocalDescription(it) }
            b.setRemoteDescription(offer)
            val answer = b.createAnswer(OfferAnswerOptions()).also { b.setLocalDescription(it) }
            a.setRemoteDescription(answer)
            // Suspends until b's onDataChannel emits the channel that a opened as "media".
            val rtcB = b.onDataChannel.first()
            val client = DataChannel(rtcA, logger)
            val server = DataChannel(rtcB, logger)
            // The server answers every request with the number it was sent.
            rtcB.onMessage.onEach { bytes ->
                val request = server.receive(bytes) ?: return@onEach
                // The reply is sent under getRequestId(request), which is what lets the client's
                // pending request pick it out.
                server.respond(DataChannel.getRequestId(request), DCMessage("pong", mapOf("n" to request.payload.getValue("n"))))
            }.launchIn(scope)
            // Without feeding the client's incoming messages into its DataChannel, the request
            // below would never complete.
            rtcA.onMessage.onEach { client.receive(it) }.launchIn(scope)

            val reply = client.request(DCMessage("ping", mapOf("n" to JsonPrimitive(7))))

            assertEquals(DCMessage("pong", mapOf("n" to JsonPrimitive(7))), reply)
        } finally {
            // Cancelling stops both collectors, even if the assertion or negotiation fails.
            scope.cancel()
        }
    }
}
