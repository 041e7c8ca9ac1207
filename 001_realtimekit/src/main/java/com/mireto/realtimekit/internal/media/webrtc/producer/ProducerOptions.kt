/*
 * Holds the inputs for producing media from a track and its stream. Every field except the stream
 * is nullable and has no default, so callers pass null explicitly to leave a setting unspecified.
 */
package com.mireto.realtimekit.internal.media.webrtc.producer

import com.mireto.realtimekit.internal.media.CodecOptions
import com.shepeliev.webrtckmp.MediaStream
import com.shepeliev.webrtckmp.MediaStreamTrack
import com.shepeliev.webrtckmp.RtpEncodingParameters

public class ProducerOptions(
    internal val track: MediaStreamTrack?,
    internal val stream: MediaStream,
    internal val encodings: List<RtpEncodingParameters>?,
    internal val codecOptions: List<CodecOptions>?,
    internal val stopTracks: Boolean?,
    internal val disableTrackOnPause: Boolean?,
    internal val zeroRtpOnPause: Boolean?,
    internal val appData: Map<String, Any?>?,
)
