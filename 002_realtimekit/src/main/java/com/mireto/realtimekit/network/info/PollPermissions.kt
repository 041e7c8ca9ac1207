/*
 * Carries a participant's poll permissions, copied one-to-one from the preset's polls section,
 * with value equality on the three flags.
 */
package com.mireto.realtimekit.network.info

import com.mireto.realtimekit.network.models.ParticipantPreset

class PollPermissions(val canCreate: Boolean, val canVote: Boolean, val canView: Boolean) {
    internal companion object {
        /**
         * Each flag keeps its name from participantPreset.permissions.polls, so adding a poll
         * permission means adding a property here and updating toMap, equals, hashCode and
         * toString.
         */
        internal fun fromPreset(participantPreset: ParticipantPreset): PollPermissions {
            return PollPermissions(
                canCreate = participantPreset.permissions.polls.canCreate,
                canVote = participantPreset.permissions.polls.canVote,
                canView = participantPreset.permissions.polls.canView
            )
        }
    }

    @Suppress("unused")
    fun toMap(): Map<String, Any> {
        return hashMapOf(
            "canCreate" to this.canCreate,
            "canView" to this.canView,
            "canVote" to this.canVote
        )
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PollPermissions) return false

        if (canCreate != other.canCreate) return false
        if (canVote != other.canVote) return false
        if (canView != other.canView) return false

        return true
    }

    override fun hashCode(): Int {
        var result = canCreate.hashCode()
        result = 31 * result + canVote.hashCode()
        result = 31 * result + canView.hashCode()
        return result
    }

    override fun toString(): String {
        return "PollPermissions(canCreate=$canCreate, canVote=$canVote, canView=$canView)"
    }
}
