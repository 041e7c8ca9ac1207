/*
 * Holds the self user's three connected-meetings flags, which fromPreset reads directly from the
 * preset's connectedMeetings section. They are exposed as properties or as a string-keyed map, and
 * equality, hashing and toString all cover the same three flags in the same order.
 */
package com.mireto.realtimekit.network.info

import com.mireto.realtimekit.network.models.ParticipantPreset

/**
 * Contains connected meetings permissions of the self user.
 */
class ConnectedMeetingsPermissions(
    val canAlterConnectedMeetings: Boolean,
    val canSwitchConnectedMeetings: Boolean,
    val canSwitchToParentMeeting: Boolean
) {
    companion object {
        internal fun fromPreset(participantPreset: ParticipantPreset): ConnectedMeetingsPermissions {
            // Inside with, the right-hand names resolve to members of the preset section, while
            // the named arguments refer to the constructor parameters of the same names.
            return with(participantPreset.permissions.connectedMeetings) {
                ConnectedMeetingsPermissions(
                    canAlterConnectedMeetings = canAlterConnectedMeetings,
                    canSwitchConnectedMeetings = canSwitchConnectedMeetings,
                    canSwitchToParentMeeting = canSwitchToParentMeeting
                )
            }
        }
    }

    fun toMap(): Map<String, Any> {
        // The keys repeat the property names exactly; because this is a HashMap, iteration order
        // is not fixed, so callers should look values up by key.
        return hashMapOf(
            "canAlterConnectedMeetings" to canAlterConnectedMeetings,
            "canSwitchConnectedMeetings" to canSwitchConnectedMeetings,
            "canSwitchToParentMeeting" to canSwitchToParentMeeting
        )
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ConnectedMeetingsPermissions) return false

        if (canAlterConnectedMeetings != other.canAlterConnectedMeetings) return false
        if (canSwitchConnectedMeetings != other.canSwitchConnectedMeetings) return false
        if (canSwitchToParentMeeting != other.canSwitchToParentMeeting) return false

        return true
    }

    /**
     * Uses the usual 31-multiplier combine over Boolean hashes; with all three flags true,
     * 1231*31+1231 = 39392, then 39392*31+1231 = 1222383.
     */
    override fun hashCode(): Int {
        var result = canAlterConnectedMeetings.hashCode()
        result = 31 * result + canSwitchConnectedMeetings.hashCode()
        result = 31 * result + canSwitchToParentMeeting.hashCode()
        return result
    }

    override fun toString(): String {
        return "ConnectedMeetingsPermissions(canAlterConnectedMeetings=$canAlterConnectedMeetings, " +
                "canSwitchConnectedMeetings=$canSwitchConnectedMeetings, canSwitchToParentMeeting=$canSwitchToParentMeeting)"
    }
}
