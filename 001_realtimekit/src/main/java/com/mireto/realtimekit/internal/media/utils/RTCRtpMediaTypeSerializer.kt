/*
 * Converts RTCRtpMediaType to and from its plain string value, so JSON holds "audio" rather than
 * the constant's name.
 */
package com.mireto.realtimekit.internal.media.utils

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

internal object RTCRtpMediaTypeSerializer : KSerializer<RTCRtpMediaType> {
    /**
     * Reuses the String descriptor so formats treat the field as a primitive string.
     */
    override val descriptor: SerialDescriptor = String.serializer().descriptor

    override fun serialize(encoder: Encoder, value: RTCRtpMediaType) {
        encoder.encodeString(value.value)
    }

    override fun deserialize(decoder: Decoder): RTCRtpMediaType {
        val string = decoder.decodeString()
        // Matching is exact and case-sensitive, so "Video" or any unknown kind throws.
        return RTCRtpMediaType.entries.firstOrNull { it.value == string }
            ?: throw IllegalArgumentException("Failed to convert $string to RTCRtpMediaType")
    }
}
