/*
 * Reports a failure for request id as a DCMessage of type error, sent through the channel's send
 * method. Its payload holds the exception message and a response-type bolt payload for that id.
 */
package com.mireto.realtimekit.internal.media.webrtc.datachannel

import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonPrimitive

internal class DataChannelSendErrorClosure2(
    private val error: Exception,
    private val id: String,
    private val channel: DataChannel,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A null exception message becomes a JSON null.
        val errorPayload =
            mapOf(
                "error" to JsonPrimitive(error.message),
                "_bolt" to
                    DataChannel.createBoltPayload(id, BoltSendType.RESPONSE),
            )
        val errorDCMessage =
            DCMessage(
                type = "error",
                payload = errorPayload,
            )
        channel.send(errorDCMessage)
    }
}
