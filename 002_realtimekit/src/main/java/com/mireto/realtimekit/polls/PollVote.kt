/*
 * Records one voter's id and name, and converts them to and from the string-keyed map that
 * PollOption nests inside its own map.
 */
package com.mireto.realtimekit.polls

data class PollVote(val id: String, val name: String) {
    companion object {
        fun fromMap(vote: Map<String, Any?>): PollVote {
            return PollVote(vote["id"] as String, vote["name"] as String)
        }
    }

    fun toMap(): Map<String, Any?> {
        return hashMapOf(
            "id" to id,
            "name" to name
        )
    }
}
