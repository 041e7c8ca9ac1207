/*
 * Holds one page of fetched chat messages plus a flag telling whether more remain, with
 * value-based equality over both fields.
 */
package com.mireto.realtimekit.chat.models

import com.mireto.realtimekit.chat.ChatMessage

class FetchMessagesResult(val messages: List<ChatMessage>, val hasMore: Boolean) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FetchMessagesResult) return false
        if (this.messages != other.messages) return false
        if (this.hasMore != other.hasMore) return false
        return true
    }

    override fun hashCode(): Int {
        var result = this.messages.hashCode()
        // Combines both field hashes with the usual 31 multiplier, consistent with equals; the
        // list hash depends on each message's own hashCode.
        result = 31 * result + this.hasMore.hashCode()
        return result
    }

    override fun toString(): String {
        return "FetchMessagesResult(messages=${this.messages}, hasMore=${this.hasMore})"
    }
}
