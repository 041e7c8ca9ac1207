/*
 * Decodes three boolean peer flags, each false when absent; the SerialName keys stay fixed even if
 * the properties are renamed.
 */
package com.mireto.realtimekit.socket.events.payloadmodel.inbound

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MeetingPeerFlags(
    @SerialName("hiddenParticipant")
    val hiddenParticipant : Boolean = false,
    @SerialName("recorder")
    val recorder: Boolean  = false,
    @SerialName("webinarHiddenParticipant")
    val webinarHiddenParticipant: Boolean = false,
)
