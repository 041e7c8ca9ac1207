/*
 * Serializable payload with an optional ssrc integer, decoded as null when the field is absent.
 */
package com.mireto.realtimekit.socket.events.payloadmodel.inbound

import kotlinx.serialization.Serializable

@Serializable
class Rtx(val ssrc: Int? = null) {
    companion object
}
