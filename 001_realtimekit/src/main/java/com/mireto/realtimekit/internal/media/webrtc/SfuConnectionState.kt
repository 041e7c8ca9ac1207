/*
 * Connection states carried by SFU ConnectionStateChanged and unified-plan ConnectionStateChange
 * events.
 */
package com.mireto.realtimekit.internal.media.webrtc

enum class SfuConnectionState {
    New,
    Connecting,
    Connected,
    Failed,
    Disconnected,
    Closed
}
