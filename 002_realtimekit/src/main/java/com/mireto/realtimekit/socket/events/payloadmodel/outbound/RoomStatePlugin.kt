/*
 * Serializable outbound payload carrying a plugin's room state: its id, staggered flag, optional
 * enabler, stores and ACL settings.
 */
package com.mireto.realtimekit.socket.events.payloadmodel.outbound

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The three ACL properties use explicit SerialName keys, so on the wire they appear with an
 * uppercase ACL prefix instead of the Kotlin property names.
 */
@Serializable
internal data class RoomStatePlugin(
    val id: String,
    val staggered: Boolean,
    val enabledBy: String? = null,
    val stores: List<String>,
    @SerialName("ACLAccessRemovedUsers") val aclAccessRemovedUsers: List<String>,
    @SerialName("ACLAccessGrantedUsers") val aclAccessGrantedUsers: List<String>,
    @SerialName("ACLType") val aclType: String,
)
