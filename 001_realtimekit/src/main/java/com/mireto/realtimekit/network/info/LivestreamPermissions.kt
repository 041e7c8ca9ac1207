/*
 * Wraps the preset's single canLivestream flag in a value object whose equality and hash depend
 * only on that flag.
 */
package com.mireto.realtimekit.network.info

import com.mireto.realtimekit.network.models.ParticipantPreset

/**
 * Contains livestream permissions of the current user.
 */
class LivestreamPermissions(
    val canLivestream: Boolean
) {
    companion object {
        internal fun fromPreset(participantPreset: ParticipantPreset): LivestreamPermissions {
            return LivestreamPermissions(
                canLivestream = participantPreset.permissions.canLivestream
            )
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LivestreamPermissions) return false

        return canLivestream == other.canLivestream
    }

    override fun hashCode(): Int {
        // Delegates to the Boolean hash, so instances hash to 1231 when livestreaming is allowed
        // and 1237 otherwise, which matches equals.
        return canLivestream.hashCode()
    }

    override fun toString(): String {
        return "LivestreamPermissions(canLivestream=$canLivestream)"
    }
}
