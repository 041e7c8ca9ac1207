/*
 * Lists the three RTP media kinds; the serializer reads and writes each one's lowercase value, not
 * its name.
 */
package com.mireto.realtimekit.internal.media.utils

import kotlinx.serialization.Serializable

@Serializable(with = RTCRtpMediaTypeSerializer::class)
internal enum class RTCRtpMediaType(internal val value: String) {
    RTCRtpMediaTypeAudio("audio"),
    RTCRtpMediaTypeVideo("video"),
    RTCRtpMediaTypeData("data"),
}
