/*
 * Holds three participant flags as an immutable value, with equality, hashing and map export all
 * built from the same three booleans.
 */
package com.mireto.realtimekit

class ParticipantFlags(
    val recorder: Boolean,
    val hiddenParticipant: Boolean,
    val webinarHiddenParticipant: Boolean,
) {
    /**
     * Each map key is the property name, so the map mirrors the constructor fields one to one.
     */
    fun toMap(): Map<String, Any> =
        hashMapOf(
            "recorder" to recorder,
            "hiddenParticipant" to hiddenParticipant,
            "webinarHiddenParticipant" to webinarHiddenParticipant
        )

    /**
     * Two instances are equal only when all three flags match.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ParticipantFlags) return false
        if (recorder != other.recorder) return false
        if (hiddenParticipant != other.hiddenParticipant) return false
        if (webinarHiddenParticipant != other.webinarHiddenParticipant) return false
        return true
    }

    /**
     * Hashing uses the same fields as equals; with all flags false on the JVM (false hashes to
     * 1237), the result is (1237*31+1237)*31+1237 = 1228341.
     */
    override fun hashCode(): Int {
        var result = recorder.hashCode()
        result = result * 31 + hiddenParticipant.hashCode()
        result = result * 31 + webinarHiddenParticipant.hashCode()
        return result
    }

    override fun toString(): String =
        "ParticipantFlags(recorder=$recorder, hiddenParticipant=$hiddenParticipant, " +
            "webinarHiddenParticipant=$webinarHiddenParticipant)"
}
