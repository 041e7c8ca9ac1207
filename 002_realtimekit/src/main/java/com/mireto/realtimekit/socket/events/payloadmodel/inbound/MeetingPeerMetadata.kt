/*
 * Holds a peer's optional view type and preset name, decoded from snake_case JSON keys.
 */
package com.mireto.realtimekit.socket.events.payloadmodel.inbound

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * copy() stays internal, matching the constructor.
 */
@Serializable
@ConsistentCopyVisibility
data class MeetingPeerMetadata internal constructor(
    @SerialName("view_type")
    val viewType: String? = null,
    @SerialName("preset_name")
    val presetName: String? = null,
)
