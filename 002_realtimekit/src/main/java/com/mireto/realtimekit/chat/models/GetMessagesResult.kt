/*
 * Holds one page of chat messages and whether another page exists.
 */
package com.mireto.realtimekit.chat.models

import com.mireto.realtimekit.chat.ChatMessage

data class GetMessagesResult(
    val messages: List<ChatMessage>,
    val next: Boolean,
)
