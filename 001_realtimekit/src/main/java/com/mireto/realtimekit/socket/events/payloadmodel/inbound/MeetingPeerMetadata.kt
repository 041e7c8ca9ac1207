/*
 * Carries two optional peer strings, null by default; copy() stays internal like the constructor.
 */
package com.mireto.realtimekit.socket.events.payloadmodel.inbound

@ConsistentCopyVisibility
internal data class MeetingPeerMetadata internal constructor(val viewType: String? = null, val presetName: String? = null)
