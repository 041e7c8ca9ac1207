/*
 * Represents a typed message whose JSON payload map may carry Bolt metadata under the reserved
 * "_bolt" key. withBolt writes that entry, creating a random id when the Bolt's id is empty, and
 * the bolt property parses it back.
 */
package com.mireto.realtimekit.internal.media.webrtc.datachannel

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlin.random.Random

@Serializable
data class DCMessage(val type: String, val payload: Map<String, JsonElement>) {

    /**
     * Returns null when "_bolt" is absent; jsonObject throws if that entry is not a JSON object.
     */
    val bolt: Bolt? get() {
        val boltElement = payload["_bolt"] ?: return null
        val boltObject = boltElement.jsonObject
        
        val id = boltObject["id"]?.jsonPrimitive?.content ?: ""
        val type = BoltSendType.fromString(boltObject["type"]?.jsonPrimitive?.content ?: "")
        // A missing or non-numeric version falls back to 1.0, while an unparseable timestamp stays
        // null.
        val version = boltObject["version"]?.jsonPrimitive?.content?.toDoubleOrNull() ?: 1.0
        val timestamp = boltObject["timestamp"]?.jsonPrimitive?.content?.toLongOrNull()
        
        return Bolt(id, type, version, timestamp)
    }

    /**
     * Returns a copy of this message with the Bolt added to its payload
     */
    internal fun withBolt(bolt: Bolt): DCMessage {
        // Works on a copy, so this message is unchanged; an existing "_bolt" entry is overwritten.
        val newPayload = payload.toMutableMap()
        newPayload["_bolt"] = buildJsonObject {
            put("id", bolt.id.ifEmpty { generateId() })
            put("type", bolt.type.toString())
            put("version", bolt.version)
            bolt.timestamp?.let { put("timestamp", it) }
        }
        return DCMessage(type, newPayload)
    }

    companion object {
        internal fun generateId(len: Int = 8): String {
            // With 36 symbols, the default length of 8 gives 36^8 possible ids.
            val chars = ('a'..'z') + ('0'..'9')
            return (1..len).map { chars[Random.nextInt(chars.size)] }.joinToString("")
        }
    }
}
