/*
 * Models a received WebSocket message as text or raw bytes. Binary overrides equality, hashing and
 * printing because arrays otherwise compare by reference and print as an identity string.
 */
package com.mireto.realtimekit.internal.sockrates

internal sealed class WebSocketMessage {
    /**
     * Message received as text
     */
    data class Text(val message: String) : WebSocketMessage()

    /**
     * Message received as bytes
     */
    class Binary(val message: ByteArray) : WebSocketMessage() {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as Binary

            // Compares element by element, so two separate arrays holding the same bytes count as
            // equal.
            return message.contentEquals(other.message)
        }

        override fun hashCode(): Int {
            return message.contentHashCode()
        }

        override fun toString(): String {
            return "Binary(message=${message.contentToString()})"
        }
    }
}
