/*
 * Holds one producer's mutable description, including its owning peer, transport, kind, mime type
 * and pause and screen-share flags.
 */
package com.mireto.realtimekit.internal.media.webrtc.producer

public class ProducerState(
    internal var producerId: ProducerId,
    internal var producingPeerId: String,
    internal var producingTransportId: String,
    internal var kind: String,
    internal var paused: Boolean,
    internal var screenShare: Boolean,
    internal var mimeType: String,
) {
    /**
     * Spells out every field, as a plain class lacks a generated toString.
     */
    override fun toString(): String =
        "ProducerState(producerId=$producerId, producingPeerId=$producingPeerId, producingTransportId=$producingTransportId, kind=$kind, paused=$paused, screenShare=$screenShare, mimeType=$mimeType)"
}
