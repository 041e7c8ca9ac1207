/*
 * Holds outbound video and audio RTP ids; each instance starts with its own empty lists.
 */
package com.mireto.realtimekit.internal.callstats.models

data class ParsedProducerStats(
    val outboundVideoRtpId: MutableList<String> = mutableListOf(),
    val outboundAudioRtpId: MutableList<String> = mutableListOf(),
)
