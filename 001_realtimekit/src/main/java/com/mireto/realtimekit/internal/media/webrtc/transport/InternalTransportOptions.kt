/*
 * Gathers the settings for setting up a WebRTC transport, including its direction, ICE servers and
 * policy, and an optional handler factory.
 */
package com.mireto.realtimekit.internal.media.webrtc.transport

import com.mireto.realtimekit.internal.media.HandlerInterface
import com.shepeliev.webrtckmp.IceServer
import com.shepeliev.webrtckmp.IceTransportPolicy
import com.shepeliev.webrtckmp.RtpTransceiverDirection

/**
 * Only id and handlerFactory have defaults; every other argument must be passed, though most
 * accept null.
 */
public class InternalTransportOptions(
    internal val id: String? = null,
    internal val direction: RtpTransceiverDirection,
    internal val handlerFactory: (() -> HandlerInterface)? = null,
    internal val iceServers: List<IceServer>,
    internal val iceTransportPolicy: IceTransportPolicy?,
    internal val additionalSettings: MutableMap<String, Any>?,
    internal val proprietaryConstraints: Any?,
    internal val appData: Map<String, Any?>?,
)
