/*
 * Builds an audio device from a map holding an id string and a nested type map.
 */
package com.mireto.realtimekit.media

data class AudioDevice(val id: String, val type: AudioDeviceType) {
	companion object {
		fun fromMap(map: Map<String, Any>): AudioDevice {
			val id = map["id"] as String
			val type = AudioDeviceType.fromMap(map["type"] as Map<String, Any>)
			return AudioDevice(id, type)
		}
	}
}
