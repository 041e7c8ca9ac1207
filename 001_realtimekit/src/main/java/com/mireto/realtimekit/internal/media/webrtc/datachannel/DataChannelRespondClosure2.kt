/*
 * Builds a response to the request with the given id from a message and sends it through the
 * channel's own send method.
 */
package com.mireto.realtimekit.internal.media.webrtc.datachannel

import kotlinx.coroutines.CoroutineScope

internal class DataChannelRespondClosure2(
    private val id: String,
    private val message: DCMessage,
    private val channel: DataChannel,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val responseDCMessage = DataChannel.createResponse(id, message)
        channel.send(responseDCMessage)
    }
}
