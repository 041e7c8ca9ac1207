/*
 * Holds the create, vote and view flags for polls, read from a ParticipantPreset's poll
 * permissions by fromPreset and compared by value.
 */
package com.mireto.realtimekit.network.info

import com.mireto.realtimekit.network.models.ParticipantPreset

class PollPermissions internal constructor(
    val canCreate: Boolean,
    val canVote: Boolean,
    val canView: Boolean,
) {
    companion object {
        internal fun fromPreset(participantPreset: ParticipantPreset) = PollPermissions(
            participantPreset.permissions.polls.canCreate,
            participantPreset.permissions.polls.canVote,
            participantPreset.permissions.polls.canView,
        )
    }

    /**
     * Equal only when all three flags match, consistent with hashCode.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PollPermissions) return false

        if (canCreate != other.canCreate) return false
        if (canVote != other.canVote) return false
        if (canView != other.canView) return false

        return true
    }

    /**
     * Boolean hashes are 1231 for true and 1237 for false, so with all three flags true the result
     * is 31*(31*1231+1231)+1231 = 1222383.
     */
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
