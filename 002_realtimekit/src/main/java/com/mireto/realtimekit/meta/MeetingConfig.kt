/*
 * Holds whether audio and video are enabled. Equality and hashing compare both flags, so two
 * configs with matching flags are interchangeable as map keys or in comparisons.
 */
package com.mireto.realtimekit.meta

class MeetingConfig(
    val enableAudio: Boolean,
    val enableVideo: Boolean,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MeetingConfig) return false

        if (enableAudio != other.enableAudio) return false
        if (enableVideo != other.enableVideo) return false

        return true
    }

    override fun hashCode(): Int {
        var result = enableAudio.hashCode()
        result = 31 * result + enableVideo.hashCode()
        return result
    }

    override fun toString(): String {
        return "MeetingConfig(enableAudio=$enableAudio, enableVideo=$enableVideo)"
    }
}
