/*
 * Voter entry read from a map; a missing or non-String id or name makes the cast throw.
 */
package com.mireto.realtimekit.polls

data class PollVote(val id: String, val name: String) {
  companion object {
    fun fromMap(vote: Map<String, Any?>): PollVote {
      val id = vote["id"] as String
      val name = vote["name"] as String
      return PollVote(id, name)
    }
  }
}
