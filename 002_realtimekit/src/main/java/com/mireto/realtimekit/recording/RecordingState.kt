/*
 * Lists the recording lifecycle states and converts them to and from lowercase strings.
 */
package com.mireto.realtimekit.recording

enum class RecordingState {
    IDLE,
    STARTING,
    RECORDING,
    PAUSED,
    STOPPING;

    /**
     * Returns a one-entry map keyed "state"; for example, PAUSED gives {state=paused}.
     */
    fun toMap(): Map<String, String> {
        val strState = when (this) {
            IDLE -> "idle"
            STARTING -> "starting"
            RECORDING -> "recording"
            PAUSED -> "paused"
            STOPPING -> "stopping"
        }
        val map = HashMap<String, String>()
        map["state"] = strState
        return map
    }

    companion object {
        /**
         * Matching is exact and case-sensitive: "paused" gives PAUSED, but "Paused" or any other
         * unlisted text falls back to IDLE.
         */
        fun fromMap(stage: String): RecordingState {
            return when (stage) {
                "recording" -> RECORDING
                "starting" -> STARTING
                "stopping" -> STOPPING
                "paused" -> PAUSED
                else -> IDLE
            }
        }
    }
}
