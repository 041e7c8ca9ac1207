/*
 * Holds one livestream snapshot and builds it from an untyped map whose keys match the property
 * names.
 */
package com.mireto.realtimekit.livestream

data class RtkLivestreamData(
	val playbackUrl: String?,
	val meetingId: String,
	val state: LivestreamState,
	val viewerCount: Int
) {
	companion object {
		fun fromMap(map: Map<String, Any>): RtkLivestreamData {
			// The value may be missing or null, since playbackUrl is
			// nullable.
			val lvsUrl = map["playbackUrl"] as String?
			val meetingId = map["meetingId"] as String
			// A missing or wrongly typed meetingId, viewerCount or state makes these casts throw.
			val viewerCount = map["viewerCount"] as Int
			val state = LivestreamState.fromMap(map["state"] as String)
			return RtkLivestreamData(lvsUrl, meetingId, state, viewerCount)
		}
	}
}
