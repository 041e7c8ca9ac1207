package com.mireto.realtimekit.chat.models

/**
 * Contains the message rate limiting config.
 */
data class MessageRateLimit(val maxMessages: Int, val intervalInSeconds: Long)
