package com.mireto.realtimekit.internal.media.utils

import kotlinx.serialization.Serializable

/**
 * One rtcp-fb entry of a codec, e.g. type "nack" with parameter "pli"; parameter is null when the
 * line has none.
 */
@Serializable
internal class RtcpFeedback(val type: String, val parameter: String? = null)
