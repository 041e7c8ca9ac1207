/*
 * Immutable data value pairing a peer id with its integer priority.
 */
package com.mireto.realtimekit.media.sfu

data class PeerPriorityObject(
	val peerId: String,
	val priority: Int,
)
