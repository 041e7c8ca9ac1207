/*
 * Serializable RTCP settings where every field is nullable and becomes null when missing.
 */
package com.mireto.realtimekit.socket.events.payloadmodel.inbound

import kotlinx.serialization.Serializable

@Serializable
internal data class Rtcp(
    val cname: String? = null,
    val reducedSize: Boolean? = null,
    val mux: Boolean? = null,
)
