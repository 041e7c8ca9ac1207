/*
 * Pairs a list of join restriction strings with a RoomStateAccess.
 */
package com.mireto.realtimekit.socket.events.payloadmodel.outbound

import kotlinx.serialization.Serializable

/**
 * By default there are no restrictions and every access is NOT_ALLOWED.
 */
@Serializable
data class RoomStateConfig(
    val joinRestrictions: List<String> = emptyList(),
    val access: RoomStateAccess = RoomStateAccess()
)
