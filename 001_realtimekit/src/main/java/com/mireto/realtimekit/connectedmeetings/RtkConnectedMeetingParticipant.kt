/*
 * Holds one participant's ids, preset and display details, and writes out equality, hashing and
 * toString field by field over all five properties.
 */
package com.mireto.realtimekit.connectedmeetings

class RtkConnectedMeetingParticipant(
    val id: String,
    val customParticipantId: String,
    val presetId: String,
    val displayName: String,
    val displayPictureUrl: String,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RtkConnectedMeetingParticipant) return false
        if (id != other.id) return false
        if (customParticipantId != other.customParticipantId) return false
        if (presetId != other.presetId) return false
        if (displayName != other.displayName) return false
        if (displayPictureUrl != other.displayPictureUrl) return false
        return true
    }

    override fun hashCode(): Int {
        // Each step multiplies by 31 before adding the next hash, so field order matters: with
        // hashes a to e the result is (((a*31+b)*31+c)*31+d)*31+e, wrapping silently on Int
        // overflow.
        var result = id.hashCode()
        result = result * 31 + customParticipantId.hashCode()
        result = result * 31 + presetId.hashCode()
        result = result * 31 + displayName.hashCode()
        result = result * 31 + displayPictureUrl.hashCode()
        return result
    }

    override fun toString(): String {
        // The concatenated literals produce a single line listing all five fields.
        return "RtkConnectedMeetingParticipant(id=$id, customParticipantId=$customParticipantId" +
            ", presetId=$presetId, displayName=$displayName, displayPictureUrl=$displayPictureUrl" +
            ")"
    }
}
