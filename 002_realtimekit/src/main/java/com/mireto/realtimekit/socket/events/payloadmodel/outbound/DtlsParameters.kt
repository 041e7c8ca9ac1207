/*
 * Serializable outbound DTLS settings holding a list of fingerprints and a role, both defaulting
 * to null.
 */
package com.mireto.realtimekit.socket.events.payloadmodel.outbound

import kotlinx.serialization.Serializable

@Serializable
internal data class DtlsParameters(

    var fingerprints: List<Fingerprint>? = null,

    var role: String? = null

)
