/*
 * Pairs a participant id with an optional preset id, and writes out value equality, hashing and a
 * string form by hand.
 */
package com.mireto.realtimekit.connectedmeetings

class MoveParticipantPayload(
    val id: String,
    val presetId: String?,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MoveParticipantPayload) return false
        if (id != other.id) return false
        if (presetId != other.presetId) return false
        return true
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        // A null presetId hashes as 0, which keeps hashCode consistent with equals when both
        // presets are null.
        result = result * 31 + (presetId?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "MoveParticipantPayload(id=$id, presetId=$presetId)"
    }
}
