package com.mireto.realtimekit.internal.media

import com.shepeliev.webrtckmp.MediaStream
import com.shepeliev.webrtckmp.MediaStreamTrack
import com.shepeliev.webrtckmp.RtpCodecParameters
import com.shepeliev.webrtckmp.RtpEncodingParameters

/**
 * Input to send; only track and stream are required, and null encodings, codecs or codecOptions
 * leave those choices to the handler.
 */
class HandlerSendOptions(

    /**
     * Track to send.
     */
    internal val track: MediaStreamTrack,

    /**
     * Media stream that the track belongs to.
     */
    internal val stream: MediaStream,

    /**
     * Screen share
     */
    internal val screenShare: Boolean?,

    /**
     * Encoding parameters for track.
     */
    internal val encodings: List<RtpEncodingParameters>? = null,

    /**
     * Codec parameters for track.
     */
    internal val codecs: List<RtpCodecParameters>? = null,

    /**
     *  Codec options for track.
     */
    internal val codecOptions: List<CodecOptions>? = null,
)
