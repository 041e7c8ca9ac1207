/*
 * Serializable outbound payload describing a waitlisted peer by id and an optional name.
 */
package com.mireto.realtimekit.socket.events.payloadmodel.outbound

import kotlinx.serialization.Serializable

@Serializable
data class WebSocketWaitlistedPeer(val id: String, val name: String? = null)
