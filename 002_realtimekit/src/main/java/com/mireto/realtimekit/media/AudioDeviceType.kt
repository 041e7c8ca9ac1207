/*
 * Lists audio output kinds, each with a wire tag and a display label, and converts them to and
 * from maps keyed by deviceType and displayName.
 */
package com.mireto.realtimekit.media

enum class AudioDeviceType(val deviceType: String, val displayName: String) {
    WIRED("WIRED_HEADSET", "Headset"),
    SPEAKER("SPEAKER_PHONE", "Speaker"),
    BLUETOOTH("BLUETOOTH", "Bluetooth"),
    EAR_PIECE("EARPIECE", "Earpiece"),
    UNKNOWN("NONE", "Unknown");

    fun toMap(): MutableMap<String, Any> {
        val map = mutableMapOf<String, Any>()
        map["deviceType"] = deviceType
        map["displayName"] = displayName
        return map
    }

    companion object {
        /**
         * Only deviceType is read and displayName is ignored; a missing or unmatched tag,
         * including "NONE", maps to UNKNOWN.
         */
        fun fromMap(map: Map<String, Any>): AudioDeviceType {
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
