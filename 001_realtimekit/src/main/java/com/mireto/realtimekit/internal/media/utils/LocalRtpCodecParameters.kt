/*
 * Holds one codec's RTP settings as a serializable value; every field has a default, so JSON
 * missing any key still decodes, with numChannels falling back to 1.
 */
package com.mireto.realtimekit.internal.media.utils

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonPrimitive

@Serializable
internal class LocalRtpCodecParameters(
    val kind: RTCRtpMediaType? = null,
    val mimeType: String = "",
    val preferredPayloadType: Int? = null,
    val clockRate: Int? = null,
    val numChannels: Int? = 1,
    val parameters: MutableMap<String, JsonPrimitive?> = LinkedHashMap(),
    val rtcpFeedback: MutableList<RtcpFeedback> = arrayListOf(),
    val payloadType: Int? = null
)
