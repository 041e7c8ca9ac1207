package com.mireto.realtimekit.internal.sockrates

import com.mireto.realtimekit.observability.RtkLogger

import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.websocket.Frame

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

/**
 * Reads all frames from the WebSocket session.
 *
 * - Loops while the scope is active; stops after a close frame has been handled.
 * - CancellationException: rethrows (coroutine cancelled normally).
 * - Other errors while reading: logs them and calls onExceptionWhileReadingSocket.
 * - Frame handling in try/catch: IOException and other exceptions are logged and
 *   reported to the listener, then reading goes on.
 */
internal class SockratesReadIncomingMessagesClosure2(
    private val wsSession: DefaultClientWebSocketSession,
    private val sockrates: Sockrates,
    private val wsListener: SockratesWSListener?
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(coroutineScope: CoroutineScope) {
        try {
            while (coroutineScope.isActive) {
                // receive suspends until a frame arrives; if the incoming channel is closed it
                // throws, which the outer catch reports as a read failure.
                val socketFrame: Frame = wsSession.incoming.receive()

                // Errors from one frame are reported but do not stop reading, so one bad message
                // cannot end the session.
                try {
                    when (socketFrame) {
                        is Frame.Binary -> sockrates.handleBinaryFrame(socketFrame, wsListener)
                        is Frame.Text -> sockrates.handleTextFrame(socketFrame, wsListener)
                        is Frame.Close -> {
                            sockrates.handleCloseFrame(socketFrame, wsListener)
                            // Returning ends the whole read loop, so no frames after a close frame
                            // are handled.
                            return
                        }
                        else -> RtkLogger.warn("Sockrates: other unknown frame received -> $socketFrame")
                    }
                } catch (e: IOException) {
                    RtkLogger.error("Sockrates: error while decoding message", e)
                    wsListener?.onError(sockrates, e)
                } catch (e: Exception) {
                    RtkLogger.error("Sockrates: error while processing message", e)
                    wsListener?.onError(sockrates, e)
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            RtkLogger.error("Sockrates: error while reading socket", e)
            sockrates.onExceptionWhileReadingSocket(e, wsListener)
        }
    }
}
