package com.mireto.realtimekit.chat

/**
 * Represents the type of a chat message.
 *
 * @property type The numeric representation of the enum value.
 *   - TEXT: Represents a message with type 0.
 *   - IMAGE: Represents a message with type 1.
 *   - FILE: Represents a message with type 2.
 */
internal enum class MessageType(val type: Int) {
    /**
     * Represents a text message.
     */
    TEXT(0),
    /**
     * Represents an image message.
     */
    IMAGE(1),
    /**
     * Represents a file message.
     */
    FILE(2);
}
