/*
 * A serializable holder that pairs a required peerId with a screenShare flag defaulting to false.
 */
package com.mireto.realtimekit.socket.events.payloadmodel.inbound

import kotlinx.serialization.Serializable

@Serializable
internal data class ConsumerAppData(
    var screenShare: Boolean = false,
    val peerId: String,
)
