/*
 * Enumerates video device kinds with display labels, which fromMap matches against a map's
 * "displayName" value.
 */
package com.mireto.realtimekit.media

enum class VideoDeviceType(
  @Deprecated("Call toString on the enclosing VideoDevice instead")
  val displayName: String,
) {
  FRONT("Front camera"),
  REAR("Rear camera"),
  EXTERNAL("External"),
  UNKNOWN("Unknown");

  companion object {
    fun fromMap(map: Map<String, Any?>): VideoDeviceType {
      // Any other or missing label, "Unknown" included, maps to EXTERNAL.
      return when (map["displayName"]) {
        "Front camera" -> FRONT
        "Rear camera" -> REAR
        else -> EXTERNAL
      }
    }
  }
}
