/*
 * Gathers seven host-level moderation flags for the current user from the top-level permissions of
 * a participant preset. fromPreset renames each preset field to a can-prefixed property. Equals,
 * hashCode and toString then treat all seven fields as the object's value, so a change to any flag
 * produces an unequal instance.
 */
package com.mireto.realtimekit.network.info

import com.mireto.realtimekit.network.models.ParticipantPreset

/**
 * Contains host permissions of the current user.
 */
class HostPermissions(
    val canKickParticipant: Boolean,
    val canMuteAudio: Boolean,
    val canMuteVideo: Boolean,
    val canPinParticipant: Boolean,
    val canTriggerRecording: Boolean,
    val canAcceptRequests: Boolean,
    val canAcceptStageRequests: Boolean
) {
    companion object {
        internal fun fromPreset(participantPreset: ParticipantPreset): HostPermissions {
            // The mapping does not follow names one to one: disableParticipantAudio and
            // disableParticipantVideo become canMuteAudio and canMuteVideo, canRecord becomes
            // canTriggerRecording, acceptWaitingRequests becomes canAcceptRequests, and
            // canAcceptProductionRequests becomes canAcceptStageRequests.
            return with(participantPreset.permissions) {
                HostPermissions(
                    canKickParticipant = kickParticipant,
                    canMuteAudio = disableParticipantAudio,
                    canMuteVideo = disableParticipantVideo,
                    canPinParticipant = pinParticipant,
                    canTriggerRecording = canRecord,
                    canAcceptRequests = acceptWaitingRequests,
                    canAcceptStageRequests = canAcceptProductionRequests
                )
            }
        }
    }

    /**
     * Compares the flags in declaration order and returns false at the first mismatch; a field
     * added to the constructor must also be added here and in hashCode to keep the two consistent.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is HostPermissions) return false

        if (canKickParticipant != other.canKickParticipant) return false
        if (canMuteAudio != other.canMuteAudio) return false
        if (canMuteVideo != other.canMuteVideo) return false
        if (canPinParticipant != other.canPinParticipant) return false
        if (canTriggerRecording != other.canTriggerRecording) return false
        if (canAcceptRequests != other.canAcceptRequests) return false
        if (canAcceptStageRequests != other.canAcceptStageRequests) return false

        return true
    }

    override fun hashCode(): Int {
        var result = canKickParticipant.hashCode()
        result = 31 * result + canMuteAudio.hashCode()
        result = 31 * result + canMuteVideo.hashCode()
        result = 31 * result + canPinParticipant.hashCode()
        result = 31 * result + canTriggerRecording.hashCode()
        result = 31 * result + canAcceptRequests.hashCode()
        result = 31 * result + canAcceptStageRequests.hashCode()
        return result
    }

    override fun toString(): String {
        return "HostPermissions(canKickParticipant=$canKickParticipant, canMuteAudio=$canMuteAudio, " +
                "canMuteVideo=$canMuteVideo, canPinParticipant=$canPinParticipant, " +
                "canTriggerRecording=$canTriggerRecording, canAcceptRequests=$canAcceptRequests, " +
                "canAcceptStageRequests=$canAcceptStageRequests)"
    }
}
