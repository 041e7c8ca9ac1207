/*
 * Builds a socket message from the event, id and optional payload, encodes it through Sockrates
 * and sends it. It returns success, or a failure that carries the event, id and exception.
 */
package com.mireto.realtimekit.internal.sockrates

import com.mireto.realtimekit.observability.RtkLogger
import com.mireto.realtimekit.proto.SocketMessage
import com.mireto.realtimekit.utils.Result
import kotlinx.coroutines.CoroutineScope
import okio.ByteString.Companion.toByteString

internal class SockratesSendClosure4(val event: Int, val messageId: String, val payload: ByteArray?, val sockrates: Sockrates) :
  suspend (CoroutineScope) -> Result<Unit, SendFailureReason.Other> {
  override suspend fun invoke(scope: CoroutineScope): Result<Unit, SendFailureReason.Other> {
    return try {
      val socketMessage =
        SocketMessage(
          event = event,
          id = messageId,
          payload = payload?.toByteString()
        )
      val binaryMessage = sockrates.encode(socketMessage)
      sockrates.send(binaryMessage)
      Result.Success(Unit)
    } catch (e: Exception) {
      RtkLogger.error("Sockrates: failed to send {event: $event, messageId: $messageId}", e)
      Result.Failure(SendFailureReason.Other(event, messageId, e))
    }
  }
}
