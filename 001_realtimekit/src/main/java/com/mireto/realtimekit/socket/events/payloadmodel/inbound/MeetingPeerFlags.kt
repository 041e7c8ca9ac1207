/*
 * Carries three immutable peer flags for inbound meeting payloads, each false unless set.
 */
package com.mireto.realtimekit.socket.events.payloadmodel.inbound

internal data class MeetingPeerFlags(
    val hiddenParticipant: Boolean = false,
    val recorder: Boolean = false,
    val webinarHiddenParticipant: Boolean = false,
)
