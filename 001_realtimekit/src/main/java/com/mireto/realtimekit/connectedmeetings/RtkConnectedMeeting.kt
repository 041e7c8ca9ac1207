/*
 * Describes one connected meeting by id, title and participant list, and writes out equality,
 * hashing and a string form over all three fields.
 */
package com.mireto.realtimekit.connectedmeetings

class RtkConnectedMeeting(
    val id: String,
    val title: String,
    val participants: List<RtkConnectedMeetingParticipant>,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RtkConnectedMeeting) return false
        if (id != other.id) return false
        if (title != other.title) return false
        // List equality compares element by element in order, so the same participants in a
        // different order make two meetings unequal.
        if (participants != other.participants) return false
        return true
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        result = result * 31 + title.hashCode()
        result = result * 31 + participants.hashCode()
        return result
    }

    override fun toString(): String {
        return "RtkConnectedMeeting(id=$id, title=$title, participants=$participants)"
    }
}
