/*
 * Converts between arbitrary Kotlin values, kotlinx JsonElement trees and UTF-8 okio ByteStrings.
 * serializeAny walks maps, lists, arrays and scalars into JsonElements, with toJsonObject handling
 * maps. deserialize walks a JsonElement back into nested mutable maps, lists and primitives
 * through getPrimitiveValue. The two Json extensions turn a whole element into UTF-8 bytes and
 * parse it back. The round trip is not exact: a Char comes back as a String, an array as a list,
 * and values of unsupported types are dropped on the way in.
 */
package com.mireto.realtimekit.utils

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import okio.ByteString
import okio.ByteString.Companion.encodeUtf8

object JsonUtils {
    /**
     * Goes through the generic JsonElement serializer to a String and then UTF-8 encodes it, so
     * the bytes follow this Json instance's formatting settings.
     */
    fun Json.encodeToByteString(jsonElement: JsonElement): ByteString =
        encodeToString(JsonElement.serializer(), jsonElement).encodeUtf8()

    fun Json.decodeFromByteString(byteString: ByteString): JsonElement = parseToJsonElement(byteString.utf8())

    fun JsonPrimitive.getPrimitiveValue(): Any? {
        // Order matters: a numeric literal is tried as Int first, then Long, then Double, so whole
        // numbers beyond Int range come back as Long, and the Float branch is reached only when
        // Double parsing fails.
        if (isString) return content
        booleanOrNull?.let { return it }
        intOrNull?.let { return it }
        longOrNull?.let { return it }
        doubleOrNull?.let { return it }
        floatOrNull?.let { return it }
        return try {
            int.toUInt()
        } catch (e: NumberFormatException) {
            null
        }
    }

    fun Map<*, *>.toJsonObject(): JsonObject =
        buildJsonObject {
            this@toJsonObject.forEach { (key, value) ->
                if (key !is String) {
                    // Entries whose key is not a String are skipped silently; for example
                    // mapOf("a" to 1, 2 to "b") yields {"a":1}.
                    return@forEach
                }
                // A null value becomes JsonNull and is kept, but when serializeAny returns null
                // for an unconvertible value, its key is left out entirely.
                serializeAny(value)?.let { value ->
                    this.put(key, value)
                }
            }
        }

    /**
     * Returns Kotlin null, not JsonNull, for unsupported types such as sets or custom objects and
     * when conversion throws. Map and array builders use that null to drop the element.
     */
    fun serializeAny(data: Any?): JsonElement? =
        try {
            when (data) {
                null -> JsonNull
                is Map<*, *> -> data.toJsonObject()
                is List<*> -> buildJsonArray { data.forEach { serializeAny(it)?.let { add(it) } } }
                is Array<*> -> buildJsonArray { data.forEach { serializeAny(it)?.let { add(it) } } }
                is Boolean -> JsonPrimitive(data)
                is String -> JsonPrimitive(data)
                is Char -> JsonPrimitive(data.toString())
                is Number -> JsonPrimitive(data)
                else -> null
            }
        } catch (e: Exception) {
            null
        }

    /**
     * Objects become mutable String-keyed maps and arrays become mutable lists, converted
     * recursively, so nested containers can be edited by the caller.
     */
    fun deserialize(jsonElement: JsonElement): Any? =
        when (jsonElement) {
            is JsonNull -> null
            is JsonPrimitive -> jsonElement.getPrimitiveValue()
            is JsonObject ->
                jsonElement.entries.fold(mutableMapOf<String, Any?>()) { resultMap, (key, theJsonElement) ->
                    resultMap[key] = deserialize(theJsonElement)

                    resultMap
                }
            is JsonArray ->
                jsonElement.fold(mutableListOf<Any?>()) { resultList, theJsonElement ->
                    val deserializedElement = deserialize(theJsonElement)
                    resultList.add(deserializedElement)

                    resultList
                }
        }
}
