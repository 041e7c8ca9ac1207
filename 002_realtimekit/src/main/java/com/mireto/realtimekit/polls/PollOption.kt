/*
 * Holds one poll choice with its text, its votes and a count, and converts it to and from a
 * string-keyed map that nests each vote in PollVote's map form.
 */
package com.mireto.realtimekit.polls

data class PollOption(val text: String, val votes: List<PollVote>, val count: Int) {
    companion object {
        fun fromMap(pollOption: Map<String, Any?>): PollOption {
            // Each cast throws if its key is missing or holds another type, so count must already
            // be an Int.
            return PollOption(
                pollOption["text"] as String,
                (pollOption["votes"] as List<Map<String, Any>>).map { PollVote.fromMap(it) },
                pollOption["count"] as Int
            )
        }
    }

    fun toMap(): Map<String, Any?> {
        return hashMapOf(
            "text" to text,
            "votes" to votes.map { it.toMap() },
            "count" to count
        )
    }
}
