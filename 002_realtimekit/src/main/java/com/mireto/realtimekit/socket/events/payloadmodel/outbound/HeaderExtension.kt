/*
 * A serializable record for one header extension, where every field is optional.
 */
package com.mireto.realtimekit.socket.events.payloadmodel.outbound

import kotlinx.serialization.Serializable

/**
 * Each property defaults to null, so decoding accepts input that lacks any of these keys.
 */
@Serializable
data class HeaderExtension(
    var kind: String? = null,
    var uri: String? = null,
    var preferredId: Int? = null,
    var id: Int? = null,
    var preferredEncrypt: Boolean? = null,
    var encrypt: Boolean? = null,
    var direction: String? = null
)
