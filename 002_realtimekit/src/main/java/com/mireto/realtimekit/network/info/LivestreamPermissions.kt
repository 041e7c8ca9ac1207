/*
 * Holds whether a participant may livestream, read by fromPreset from the preset's canLivestream
 * permission and exported by toMap as a single-entry map.
 */
package com.mireto.realtimekit.network.info

import com.mireto.realtimekit.network.models.ParticipantPreset

/**
 * Livestream permissions.
 *
 * @property canLivestream Whether the participant can livestream.
 */
data class LivestreamPermissions(
    val canLivestream: Boolean,
){
    /**
     * @suppress
     */
    fun toMap(): MutableMap<String, Any> = hashMapOf(
        "canLivestream" to canLivestream,
    )

    companion object {
        // Copies the preset flag as is; nothing is defaulted or combined.
        internal fun fromPreset(participantPreset :ParticipantPreset): LivestreamPermissions{
            return LivestreamPermissions(
                participantPreset.permissions.canLivestream
            )
        }
    }
}
