/*
 * Carries four permission strings for mic, webcam, screen share and plugins.
 */
package com.mireto.realtimekit.socket.events.payloadmodel.outbound

import kotlinx.serialization.Serializable

/**
 * Each field defaults to NOT_ALLOWED when it is not given.
 */
@Serializable
data class RoomStateAccess(
    val mic: String = "NOT_ALLOWED",
    val webcam: String = "NOT_ALLOWED",
    val screenShare: String = "NOT_ALLOWED",
    val plugins: String = "NOT_ALLOWED"
)
