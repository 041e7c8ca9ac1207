package com.mireto.realtimekit.internal.media.utils

import kotlinx.serialization.Serializable

/**
 * Codecs and header extensions a device can send or receive, in SDP order.
 */
@Serializable
internal class RtpCapabilities(
    val codecs: List<LocalRtpCodecParameters> = emptyList(),
    val headerExtensions: List<RtpHeaderExtension> = emptyList(),
)
