package com.mireto.realtimekit.participants

/** A peer ID with an associated priority. */
data class PeerWithPriority(
  val peerId: String,
  val priority: Int,
)
