/*
 * Enumerates the four livestream stages and converts each to and from a lowercase string tag.
 */
package com.mireto.realtimekit.livestream

enum class LivestreamState {
    IDLE,
    STARTING,
    STREAMING,
    STOPPING;
    companion object {
        /**
         * Any unrecognised tag, including one with different capitalisation, falls back to IDLE
         * instead of throwing.
         */
        fun fromMap(stage: String): LivestreamState{
            return when (stage) {
                "idle" -> IDLE
                "starting" -> STARTING
                "streaming" -> STREAMING
                "stopping" -> STOPPING
                else -> IDLE
            }
        }
    }

    fun toMap(): Map<String, String>{
        val strState = when (this){
            IDLE -> "idle"
            STARTING -> "starting"
            STREAMING -> "streaming"
            STOPPING -> "stopping"
        }
        // Wraps the tag under the "state" key; RtkLivestreamData.toMap unwraps it again.
        return mapOf("state" to strState)
    }
}
