/*
 * Holds a WebRTC transport's ID, ICE parameters and candidates, DTLS parameters and a producing
 * flag as a kotlinx-serializable payload.
 */
package com.mireto.realtimekit.socket.events.payloadmodel.outbound

import com.mireto.realtimekit.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so missing keys decode to null and instances can be filled in
 * field by field.
 */
@Serializable
internal data class WebRtcCreateTransportModel(
    var id: String? = null,
    var iceParameters: IceParameters? = null,
    var iceCandidates: List<IceCandidate>? = null,
    var dtlsParameters: DtlsParameters? = null,
    var producing: Boolean? = null
) : BasePayloadModel()
