package com.mireto.realtimekit.chat

/**
 * The kind of a [ChatMessage]: text, image or file.
 */
enum class ChatMessageType {
    /**
     * IMAGE and FILE messages go through the file send path and its errors.
     */
    TEXT,
    IMAGE,
    FILE,
}
