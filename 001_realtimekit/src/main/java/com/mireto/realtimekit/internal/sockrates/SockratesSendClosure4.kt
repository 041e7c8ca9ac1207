/*
 * Packs one outgoing event into a SocketMessage, encodes it through Sockrates and sends the bytes,
 * so callers get a typed Result rather than an exception.
 */
package com.mireto.realtimekit.internal.sockrates

import com.mireto.realtimekit.observability.RtkLogger
import com.mireto.realtimekit.proto.SocketMessage
import com.mireto.realtimekit.utils.Result

import kotlinx.coroutines.CoroutineScope

import okio.ByteString.Companion.toByteString

/**
 * Wraps the event, messageId and payload into a [SocketMessage], encodes that,
 * and sends it over the socket. Returns Result.Success(Unit) or
 * Result.Failure(SendFailureReason.Other) on exception.
 */
internal class SockratesSendClosure4(
    private val event: Int,
    private val messageId: String?,
    private val payload: ByteArray?,
    private val sockrates: Sockrates
) : suspend (CoroutineScope) -> Result<Unit, SendFailureReason.Other> {

    override suspend fun invoke(coroutineScope: CoroutineScope): Result<Unit, SendFailureReason.Other> {
        return try {
            // A null payload is passed through as null instead of being turned into an empty
            // ByteString.
            val socketMessage = SocketMessage(
                event,
                messageId,
                payload?.toByteString()
            )
            // Encoding sits inside the same try as sending, so an encoding failure also becomes
            // Result.Failure.
            val binaryEncodedSocketMessage: ByteArray = sockrates.encode(socketMessage)
            sockrates.send(binaryEncodedSocketMessage)
            Result.Success(Unit)
        } catch (e: Exception) {
            RtkLogger.error("Sockrates: failed to send {event: $event, messageId: $messageId}", e)
            // The failure carries event, messageId and the caught exception, so the caller can
            // tell which send failed.
            Result.Failure(
                SendFailureReason.Other(
                    event,
                    messageId,
                    e
                )
            )
        }
    }
}
