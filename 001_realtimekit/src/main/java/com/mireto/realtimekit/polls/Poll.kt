/*
 * Immutable poll snapshot holding its question, anonymity and vote-hiding flags, creator, options
 * and voted list.
 */
package com.mireto.realtimekit.polls

data class Poll internal constructor(
  val id: String,
  val question: String,
  val anonymous: Boolean,
  val hideVotes: Boolean,
  val createdBy: String,
  val options: List<PollOption>,
  val voted: List<String>,
) {}
