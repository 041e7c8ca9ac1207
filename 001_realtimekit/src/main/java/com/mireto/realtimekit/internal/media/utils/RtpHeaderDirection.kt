/*
 * Pairs each header-extension direction with its SDP word; the serializer writes that word as a
 * plain string and reads it back by matching it against the entries.
 */
package com.mireto.realtimekit.internal.media.utils

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Direction of a header extension, encoded as its lowercase SDP value.
 */
enum class RtpHeaderDirection(internal val value: String) {
    SendRecv("sendrecv"),
    SendOnly("sendonly"),
    RecvOnly("recvonly"),
    Inactive("inactive"),
}

internal object RtpHeaderDirectionSerializer : KSerializer<RtpHeaderDirection> {
    /**
     * Uses String's descriptor, so the value appears as a bare string in the output.
     */
    override val descriptor: SerialDescriptor = String.serializer().descriptor

    override fun serialize(encoder: Encoder, value: RtpHeaderDirection) {
        encoder.encodeString(value.value)
    }

    override fun deserialize(decoder: Decoder): RtpHeaderDirection {
        val string = decoder.decodeString()
        // The match is exact and case-sensitive, so "SendRecv" or "sendrecv " throws
        // IllegalArgumentException.
        return RtpHeaderDirection.entries.firstOrNull { it.value == string }
            ?: throw IllegalArgumentException("Failed to convert $string to RtpHeaderDirection")
    }
}
