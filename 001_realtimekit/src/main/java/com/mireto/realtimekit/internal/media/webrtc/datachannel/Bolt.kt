package com.mireto.realtimekit.internal.media.webrtc.datachannel

/**
 * Request/response metadata carried in a message payload under "_bolt"; timestamp is null when
 * the sender gave none.
 */
data class Bolt(val id: String, val type: BoltSendType, val version: Double, val timestamp: Long?)

/**
 * Whether a message asks or answers; written and read as the lowercase name.
 */
enum class BoltSendType {
    REQUEST,
    RESPONSE;

    /**
     * Gives "request" or "response". fromString reads either back in any case.
     */
    override fun toString(): String = name.lowercase()

    companion object {
        /** Anything but "response" reads as a request. */
        fun fromString(value: String): BoltSendType = if (value.lowercase() == "response") RESPONSE else REQUEST
    }
}
