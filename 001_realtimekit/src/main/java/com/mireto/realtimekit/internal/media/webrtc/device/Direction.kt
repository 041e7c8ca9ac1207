package com.mireto.realtimekit.internal.media.webrtc.device

/**
 * Direction for RTP transceivers
 */
internal enum class Direction {
    /**
     * Picks whether the capability probe adds send-only or receive-only transceivers.
     */
    SEND,
    RECV
}
