/*
 * Reads frames from the websocket session while the scope is active and passes binary, text and
 * close frames to the Sockrates instance along with the optional listener. When handling one frame
 * fails, the error is logged and reported and reading continues. When receiving fails, the loop
 * ends.
 */
package com.mireto.realtimekit.internal.sockrates

import com.mireto.realtimekit.observability.RtkLogger
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.websocket.Frame
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

internal class SockratesReadIncomingMessagesClosure2(
  val wsSession: DefaultClientWebSocketSession,
  val sockrates: Sockrates,
  val wsListener: SockratesWSListener?
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    try {
      while (scope.isActive) {
        // receive suspends until a frame arrives and throws once the incoming channel is closed,
        // which the outer catch handles.
        val frame = wsSession.incoming.receive()
        try {
          when (frame) {
            is Frame.Binary -> sockrates.handleBinaryFrame(frame, wsListener)
            is Frame.Text -> sockrates.handleTextFrame(frame, wsListener)
            is Frame.Close -> {
              sockrates.handleCloseFrame(frame, wsListener)
              // A close frame ends the read loop.
              return
            }
            else -> RtkLogger.warn("Sockrates: other unknown frame received -> $frame")
          }
        } catch (e: IOException) {
          RtkLogger.error("Sockrates: error while decoding message", e)
          wsListener?.onError(sockrates, e)
        } catch (e: Exception) {
          RtkLogger.error("Sockrates: error while processing message", e)
          wsListener?.onError(sockrates, e)
        }
      }
    } catch (e: Exception) {
      RtkLogger.error("Sockrates: error while reading socket", e)
      sockrates.onExceptionWhileReadingSocket(e, wsListener)
    }
  }
}
