/*
 * Decodes one encoding entry; every field defaults to null when its key is absent.
 */
package com.mireto.realtimekit.socket.events.payloadmodel.inbound

import kotlinx.serialization.Serializable

@Serializable
data class Encodings(
    val ssrc: Int? = null,
    val rtx: Rtx? = null,
    val scalabilityMode: String? = null
)
