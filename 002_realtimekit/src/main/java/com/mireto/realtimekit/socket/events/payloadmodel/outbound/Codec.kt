/*
 * Describes one codec as a serializable data class whose fields are all nullable, mutable and
 * default to null, so callers may fill any subset.
 */
package com.mireto.realtimekit.socket.events.payloadmodel.outbound

import kotlinx.serialization.Serializable

@Serializable
internal data class Codec(
    var kind: String? = null,
    var mimeType: String? = null,
    var payloadType: Int? = null,
    var clockRate: Int? = null,
    var channels: Int? = null,
    var rtcpFeedback: List<CodecRtcpFeedback>? = null,
    var parameters: CodecParameters? = null,
    var preferredPayloadType: Int? = null
)
