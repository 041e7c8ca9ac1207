/*
 * Pairs each audio route with a platform type string and a display label, and parses maps by that
 * string.
 */
package com.mireto.realtimekit.media

enum class AudioDeviceType(
	val deviceType: String,
	val displayName: String,
) {
	WIRED("WIRED_HEADSET", "Headset"),
	SPEAKER("SPEAKER_PHONE", "Speaker"),
	BLUETOOTH("BLUETOOTH", "Bluetooth"),
	EAR_PIECE("EARPIECE", "Earpiece"),
	UNKNOWN("NONE", "Unknown");

	companion object {
		fun fromMap(map: Map<String, Any>): AudioDeviceType {
			// A missing or unmatched deviceType, including "NONE", gives UNKNOWN.
			return when (map["deviceType"]) {
				"WIRED_HEADSET" -> WIRED
				"SPEAKER_PHONE" -> SPEAKER
				"BLUETOOTH" -> BLUETOOTH
				"EARPIECE" -> EAR_PIECE
				else -> UNKNOWN
			}
		}
	}
}
