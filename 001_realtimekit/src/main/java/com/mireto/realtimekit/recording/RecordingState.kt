/*
 * Lists the stages a recording can be in.
 */
package com.mireto.realtimekit.recording

enum class RecordingState {
    IDLE,
    STARTING,
    RECORDING,
    PAUSED,
    STOPPING,
    ;

    companion object {
        /**
         * Matches exact lowercase stage names only, so any other string, including a differently
         * cased one, maps to IDLE.
         */
        fun fromMap(stage: String): RecordingState =
            when (stage) {
                "starting" -> STARTING
                "recording" -> RECORDING
                "paused" -> PAUSED
                "stopping" -> STOPPING
                else -> IDLE
            }
    }
}
