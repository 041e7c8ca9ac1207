/*
 * Holds optional ICE, extra-settings, constraint and app-data values for a transport; every field
 * defaults to null, so any subset may be given.
 */
package com.mireto.realtimekit.internal.media.webrtc.transport

import com.shepeliev.webrtckmp.IceServer
import com.shepeliev.webrtckmp.IceTransportPolicy

internal class TransportOptions(

  internal val iceServers: List<IceServer>? = null,

  internal val iceTransportPolicy: IceTransportPolicy? = null,

  internal val additionalSettings: MutableMap<String, Any>? = null,

  internal val proprietaryConstraints: Any? = null,

  internal val appData: Map<String, Any>? = null
)
