/*
 * Enumerates livestream stages and parses stage strings into them.
 */
package com.mireto.realtimekit.livestream

enum class LivestreamState {
	IDLE,
	STARTING,
	STREAMING,
	STOPPING;

	companion object {
		fun fromMap(stage: String): LivestreamState {
			// Any unmatched string, including "idle", yields IDLE.
			return when (stage) {
				"streaming" -> STREAMING
				"starting" -> STARTING
				"stopping" -> STOPPING
				else -> IDLE
			}
		}
	}
}
