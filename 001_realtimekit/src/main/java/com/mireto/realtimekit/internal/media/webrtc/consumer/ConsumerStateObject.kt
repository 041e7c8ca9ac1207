package com.mireto.realtimekit.internal.media.webrtc.consumer

import com.shepeliev.webrtckmp.MediaStreamTrackKind

/**
 * What the server says about one consumer it created for a requested producer: the remote track
 * and stream ids to look for, and the producer's state.
 */
class ConsumerStateObject(
    internal val consumerId: ConsumerId,
    internal val trackId: String,
    internal val streamId: String,
    internal val screenShare: Boolean,
    internal val paused: Boolean,
    internal val kind: MediaStreamTrackKind,
    internal val producingTransportId: String,
    internal val producingPeerId: String,
    internal val mimeType: String,
)
