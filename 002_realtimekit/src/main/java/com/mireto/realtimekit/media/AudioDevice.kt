/*
 * Pairs a device id with its AudioDeviceType and round-trips both through string-keyed maps,
 * nesting the type's own map under "type".
 */
package com.mireto.realtimekit.media

data class AudioDevice(
    val id: String,
    val type: AudioDeviceType
) {
    fun toMap(): MutableMap<String, Any> {
        val map = mutableMapOf<String, Any>()
        map["id"] = id
        map["type"] = type.toMap()
        return map
    }

    companion object {
        /**
         * Throws if id or type is missing or wrongly typed; an unmatched deviceType inside type
         * becomes UNKNOWN.
         */
        fun fromMap(map: Map<String, Any>): AudioDevice {
            val id = map["id"] as String
            val typeMap = map["type"] as Map<String, Any>
            val type = AudioDeviceType.fromMap(typeMap)
            return AudioDevice(id, type)
        }
    }
}
