/*
 * Holds one candidate's address and transport details as a serializable value whose fields all
 * default to null.
 */
package com.mireto.realtimekit.socket.events.payloadmodel.outbound

import kotlinx.serialization.Serializable

/**
 * Serialization keys follow these property names, so renaming one changes the encoded form.
 */
@Serializable
data class IceCandidate(
    var foundation: String? = null,
    var ip: String? = null,
    var port: Int? = null,
    var priority: Int? = null,
    var protocol: String? = null,
    var type: String? = null,
    var tcpType: String? = null
) {
}
