/*
 * Serializable inbound payload for one media consumer, linking a peer and producer with kind,
 * type, RTP parameters, optional app data and two pause flags; only rtpParameters and appData may
 * be missing from decoded input, because they have defaults.
 */
package com.mireto.realtimekit.socket.events.payloadmodel.inbound

import com.mireto.realtimekit.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable

@Serializable
internal data class WebSocketConsumerModel(
    val peerId: String,
    val producerId: String,
    val id: String,
    val kind: String,
    val rtpParameters: ConsumerRtpParameters = ConsumerRtpParameters(),
    val type: String,
    val appData: ConsumerAppData? = null,
    val remotelyPaused: Boolean,
    val producerPaused: Boolean
) : BasePayloadModel()
