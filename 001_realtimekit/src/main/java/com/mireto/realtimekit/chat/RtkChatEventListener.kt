/*
 * Callbacks for chat changes; every method defaults to a no-op, so an implementer overrides only
 * the events it needs.
 */
package com.mireto.realtimekit.chat

import com.mireto.realtimekit.events.ExternalEventListener

interface RtkChatEventListener : ExternalEventListener {
    fun onChatUpdates(messages: List<ChatMessage>) = Unit

    fun onNewChatMessage(message: ChatMessage) = Unit

    fun onMessageEdited(message: ChatMessage) = Unit

    fun onMessageDeleted(messageId: String) = Unit

    fun onMessageRateLimitReset() = Unit
}
