/*
 * Serializable outbound entry pairing an RTCP feedback type with an optional parameter; both
 * fields default to null.
 */
package com.mireto.realtimekit.socket.events.payloadmodel.outbound

import kotlinx.serialization.Serializable

@Serializable
internal data class CodecRtcpFeedback(

    var type: String? = null,

    var parameter: String? = null

)
