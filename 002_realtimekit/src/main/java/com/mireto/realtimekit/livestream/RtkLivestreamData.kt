package com.mireto.realtimekit.livestream

data class RtkLivestreamData(
    val playbackUrl: String?,
    val meetingId: String,
    val state: LivestreamState,
    val viewerCount: Int
) {

    fun toMap(): Map<String, Any?> {
        val stateMap = state.toMap()
        // Flattens the enum to its bare string, e.g. STREAMING becomes "streaming", not a nested
        // map.
        val stateStr = stateMap["state"]
        val map = mapOf(
            "playbackUrl" to playbackUrl,
            "meetingId" to meetingId,
            "viewerCount" to viewerCount,
            "state" to stateStr
        )
        return map
    }

    companion object {
        fun fromMap(map: Map<String, Any>): RtkLivestreamData {
            // Every key but the nullable playbackUrl must be present with the right type; a
            // missing or null value throws on the cast.
            val lvsUrl = map["playbackUrl"] as String?
            val meetingId = map["meetingId"] as String
            val viewerCount = map["viewerCount"] as Int
            // An unknown state string becomes IDLE instead of failing.
            val state = LivestreamState.fromMap(map["state"] as String)
            return RtkLivestreamData(lvsUrl, meetingId, state, viewerCount)
        }
    }
}
