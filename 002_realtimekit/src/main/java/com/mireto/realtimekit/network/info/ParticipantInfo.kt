/*
 * Holds a participant's identity fields plus the PresetInfo for their preset, with value-based
 * equality over every property. fromUserData is the builder shown here: it gets the PresetInfo
 * through PresetInfo.fromPreset, which builds the permission, grid and design data, and then
 * copies the identity fields from the wrapper's participant record, filling the rest with fixed
 * defaults.
 */
package com.mireto.realtimekit.network.info

import com.mireto.realtimekit.network.models.UserDataWrapper

class ParticipantInfo(
    val id: String,
    val name: String,
    val email: String?,
    val picture: String?,
    val loggedIn: Boolean,
    val customParticipantId: String,
    val organizationId: String,
    val scope: String?,
    val hiddenParticipant: Boolean,
    val isRecorder: Boolean,
    val presetInfo: PresetInfo,
) {
    companion object {
        /**
         * Throws IllegalArgumentException when userData.data is null, and after that check the
         * later reads of userData.data need no null handling. Here email and scope are always
         * null, and loggedIn, hiddenParticipant and isRecorder are always false, whatever the
         * wrapper holds; a null participant name becomes an empty string.
         */
        fun fromUserData(userData: UserDataWrapper): ParticipantInfo {
            val presetInfo = PresetInfo.fromPreset(requireNotNull(userData.data).preset)
            val participantData = userData.data.participant
            return ParticipantInfo(
                participantData.id,
                participantData.name.orEmpty(),
                null,
                userData.data.participant.picture,
                false,
                participantData.customParticipantId,
                participantData.organizationId,
                null,
                false,
                false,
                presetInfo
            )
        }
    }

    /**
     * Two instances are equal only when all eleven properties match, and presetInfo is compared
     * through PresetInfo.equals.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ParticipantInfo) return false

        if (id != other.id) return false
        if (name != other.name) return false
        if (email != other.email) return false
        if (picture != other.picture) return false
        if (loggedIn != other.loggedIn) return false
        if (customParticipantId != other.customParticipantId) return false
        if (organizationId != other.organizationId) return false
        if (scope != other.scope) return false
        if (hiddenParticipant != other.hiddenParticipant) return false
        if (isRecorder != other.isRecorder) return false
        if (presetInfo != other.presetInfo) return false

        return true
    }

    /**
     * Folds each property into a running total with multiplier 31 and counts a null nullable
     * property as 0, so equal objects hash equally.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + (email?.hashCode() ?: 0)
        result = 31 * result + (picture?.hashCode() ?: 0)
        result = 31 * result + loggedIn.hashCode()
        result = 31 * result + customParticipantId.hashCode()
        result = 31 * result + organizationId.hashCode()
        result = 31 * result + (scope?.hashCode() ?: 0)
        result = 31 * result + hiddenParticipant.hashCode()
        result = 31 * result + isRecorder.hashCode()
        result = 31 * result + presetInfo.hashCode()
        return result
    }

    override fun toString(): String {
        return "ParticipantInfo(id=$id, name=$name, email=$email, picture=$picture, loggedIn=$loggedIn, " +
            "customParticipantId=$customParticipantId, organizationId=$organizationId, scope=$scope, " +
            "hiddenParticipant=$hiddenParticipant, isRecorder=$isRecorder, presetInfo=$presetInfo)"
    }
}
