/*
 * Serializable log record that can flatten its fixed fields and extra attributes into one string
 * map.
 */
package com.mireto.realtimekit.observability

import kotlinx.serialization.Serializable

@Serializable
internal data class RtkLog(
    val id: Int,
    val message: String,
    val loggedAt: String,
    val level: LogSeverity,
    val attrs: Map<String, String?>?,
) {
    fun asMap(): Map<String, String?> {
        val obj =
            mapOf(
                "id" to "$id",
                "message" to message,
                "loggedAt" to loggedAt,
                "level" to level.name,
            )

        // Attributes are added last, so an attrs key like "level" overrides the built-in value;
        // null attrs adds nothing.
        return obj + (attrs ?: emptyMap())
    }
}
