/*
 * Poll answer with its voters and a tally, parsed from a loosely typed map.
 */
package com.mireto.realtimekit.polls

data class PollOption(val text: String, val votes: List<PollVote>, val count: Int) {
  companion object {
    fun fromMap(pollOption: Map<String, Any?>): PollOption {
      val text = pollOption["text"] as String
      val votes = pollOption["votes"] as List<Map<String, Any>>
      val pollVotes = votes.map { vote -> PollVote.fromMap(vote) }
      // The count is taken as given, not derived from the size of votes; a missing or non-Int
      // value makes the cast throw.
      val count = pollOption["count"] as Int
      return PollOption(text, pollVotes, count)
    }
  }
}
