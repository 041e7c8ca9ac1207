/*
 * Lists camera lens kinds and exposes a display label through toString and a single-entry map.
 */
package com.mireto.realtimekit.media

enum class CameraType {
    ULTRA_WIDE,
    WIDE,
    NORMAL,
    TELEPHOTO,
    UNKNOWN;

    fun toMap(): Map<String, Any> {
        val map = mutableMapOf<String, Any>()
        map["displayName"] = toString()
        return map
    }

    /**
     * NORMAL and UNKNOWN return the same label, so the map from toMap cannot tell them apart.
     */
    override fun toString(): String {
        return when (this) {
            NORMAL -> ""
            UNKNOWN -> ""
            WIDE -> "Wide angle"
            ULTRA_WIDE -> "Ultra wide angle"
            TELEPHOTO-> "Telephoto"
        }
    }
}
