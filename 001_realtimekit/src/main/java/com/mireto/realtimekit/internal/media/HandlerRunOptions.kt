package com.mireto.realtimekit.internal.media

import com.shepeliev.webrtckmp.IceServer
import com.shepeliev.webrtckmp.IceTransportPolicy
import com.shepeliev.webrtckmp.RtpTransceiverDirection
import com.shepeliev.webrtckmp.TrackEvent

/**
 * Options consumed by init; null ice fields leave those PeerConnection settings unset, and
 * onTrackHandler runs for every remote track added.
 */
class HandlerRunOptions(

    internal val direction: RtpTransceiverDirection,

    internal val iceServers: List<IceServer>?,

    internal val iceTransportPolicy: IceTransportPolicy?,

    internal val additionalSettings: Map<String, Any>?,

    internal val proprietaryConstraints: Any?,

    /**
     * Handler that is invoked once a Peer adds a track to the connection.
     */
    internal val onTrackHandler: suspend (TrackEvent) -> Unit,

)
