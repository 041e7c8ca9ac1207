/*
 * Bundles the identifiers, track, pause-behaviour flags, handler and appData that a Producer
 * copies into its own fields when it is built.
 */
package com.mireto.realtimekit.internal.media.webrtc.producer

import com.mireto.realtimekit.internal.media.HandlerInterface
import com.shepeliev.webrtckmp.MediaStreamTrack

internal class InternalProducerOptions
    constructor(
        internal val id: ProducerId,
        internal val localId: String,
        internal val track: MediaStreamTrack,
        internal val stopTracks: Boolean,
        internal val disableTrackOnPause: Boolean,
        internal val zeroRtpOnPause: Boolean,
        internal val handler: HandlerInterface,
        internal val appData: Map<String, Any>,
    )
