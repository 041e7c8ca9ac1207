package com.mireto.realtimekit.internal.callstats.models

/**
 * Lists are mutable so stats ids can be appended per consumer during parsing.
 */
data class ParsedConsumerStats(
    val inboundVideoRtpId: MutableList<String> = mutableListOf(),
    val inboundAudioRtpId: MutableList<String> = mutableListOf(),
)
