package com.mireto.realtimekit.internal.media.webrtc.datachannel

import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlin.text.encodeToByteArray
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

internal class DataChannelSendClosure2(
    private val dcMessage: DCMessage,
    private val channel: DataChannel,
) : suspend (CoroutineScope) -> Unit {
    @OptIn(ExperimentalUuidApi::class)
    override suspend fun invoke(scope: CoroutineScope) {
        val messageJsonString = Json.encodeToString(DCMessage.serializer(), dcMessage)
        val messageBytes = messageJsonString.encodeToByteArray()
        // Messages larger than the buffer are split into chunks sharing one message id.
        if (messageBytes.size > DataChannel.MAX_CHUNK_SIZE) {
            // Each chunk takes at most 16184 bytes once escaped inside the wrapper, leaving 200
            // bytes under the 16384 limit for the wrapper's id and counters.
            val chunkSize = 16184
            val rawChunks = splitByEncodedSize(messageJsonString, chunkSize)
            val totalChunks = rawChunks.size
            // All chunks of one message share this random id; the receiver groups them by it and
            // orders them by chunkIndex, numbered from 0.
            val messageId = Uuid.random().toString()
            // For example, a 40000-character ASCII message with nothing to escape gives three chunks
            // of 16184, 16184 and 7632 characters, with totalChunks = 3.
            rawChunks.forEachIndexed { i, chunk ->
                val chunkedDCMessage =
                    DCMessageChunked(
                        id = messageId,
                        count = totalChunks,
                        chunkIndex = i,
                        chunk = chunk,
                    )
                val chunkJsonString =
                    Json.encodeToString(
                        DCMessageChunked.serializer(),
                        chunkedDCMessage,
                    )
                channel.logger.traceLog("DC.send::sending message chunk: $chunkJsonString")
                // The result of send is not checked here, so a rejected chunk goes unnoticed by
                // the caller.
                channel.rtcDataChannel.send(chunkJsonString.encodeToByteArray())
            }
        } else {
            channel.logger.traceLog("DC.send::sending message: $messageJsonString")
            channel.rtcDataChannel.send(messageBytes)
        }
    }

    private fun splitByEncodedSize(text: String, maxBytes: Int): List<String> {
        val chunks = mutableListOf<String>()
        var start = 0
        var size = 0
        for (i in text.indices) {
            val charBytes =
                Json.encodeToString(String.serializer(), text[i].toString()).encodeToByteArray().size - 2
            if (size + charBytes > maxBytes && i > start) {
                chunks.add(text.substring(start, i))
                start = i
                size = 0
            }
            size += charBytes
        }
        if (start < text.length) chunks.add(text.substring(start))
        return chunks
    }
}
