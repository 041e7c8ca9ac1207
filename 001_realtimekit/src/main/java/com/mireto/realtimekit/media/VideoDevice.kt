/*
 * Describes a video capture device by id, device type and camera type, with equality and hashing
 * over all three fields, so devices that differ only in camera type are not equal.
 */
package com.mireto.realtimekit.media

class VideoDevice(
  val id: String,
  val type: VideoDeviceType,
  val cameraType: CameraType,
) {

  companion object {
    fun fromMap(map: Map<String, Any?>): VideoDevice {
      // Throws if "id" is absent or not a String.
      val id = map["id"] as String
      val typeMap = map["type"] as Map<String, Any?>
      val type = VideoDeviceType.fromMap(typeMap)
      return VideoDevice(
        id,
        type,
        CameraType.UNKNOWN
      )
    }
  }

  override fun toString(): String {
    val deviceTypeName = type.displayName
    val cameraTypeName = cameraType.toString()
    return buildString {
      append(deviceTypeName)
      if (cameraTypeName.isNotEmpty()) {
        append(" ($cameraTypeName)")
      }
    }
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is VideoDevice) return false

    if (id != other.id) return false
    if (type != other.type) return false
    if (cameraType != other.cameraType) return false

    return true
  }

  override fun hashCode(): Int {
    var result = id.hashCode()
    result = 31 * result + type.hashCode()
    result = 31 * result + cameraType.hashCode()
    return result
  }
}
