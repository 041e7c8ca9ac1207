package com.mireto.realtimekit.chat

import com.mireto.realtimekit.events.ExternalEventListener

/**
 * Every callback has an empty default body, so an implementation overrides only the events it
 * handles. onChatUpdates passes a list of messages to render, while onNewChatMessage passes a
 * single message.
 */
interface RtkChatEventListener : ExternalEventListener {

    /**
     * Notifies the listener when the chat history is updated.
     *
     * This function is typically called when a new message is received in the chat,
     * providing a list of messages to be rendered in the chat UI.
     *
     * Scope: Varies
     *
     * @param messages: messages to be rendered in the chat UI
     */
    fun onChatUpdates(messages: List<ChatMessage>) {}

    /**
     * Notifies the listener when a new chat message is received.
     *
     * This function is triggered whenever a new message (including text or files) is received.
     *
     * Scope: Varies
     *
     * @param message This can be one of the messages type [com.mireto.realtimekit.chat.ChatMessageType]
     */
    fun onNewChatMessage(message: ChatMessage) {}

    /**
     * Notifies the listener when the message rate limit resets.
     *
     * This function is called when the rate limit for sending messages is reset.
     *
     * Scope: Varies
     */
    fun onMessageRateLimitReset() {}
}
