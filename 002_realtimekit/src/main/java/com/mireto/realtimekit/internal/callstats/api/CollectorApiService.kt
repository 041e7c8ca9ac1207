/*
 * Posts call-statistics packets as JSON to a collector endpoint picked by environment.
 * sendCallStats encodes the packet, re-parses it into mutable JSON maps and rewrites each payload
 * entry: it drops the entry's type key, drops a type key inside metaData, and renames
 * call_join_begin to call_join. Entries, payload and packet are then re-encoded from the inside
 * out and posted as a string body.
 */
package com.mireto.realtimekit.internal.callstats.api

import com.mireto.realtimekit.internal.callstats.models.Environment
import com.mireto.realtimekit.internal.callstats.models.SQSPacketStructure
import com.mireto.realtimekit.network.BaseApiService
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.HttpMethod
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.encodeToJsonElement

internal class CollectorApiService(environment: Environment) : BaseApiService() {

    companion object {

        private const val KEY_PAYLOAD = "payload"

        private const val KEY_ENTRIES = "entries"

        /**
         * Shares its value with KEY_METADATA_TYPE but is removed from the entry itself, not from
         * metaData.
         */
        private const val KEY_ENTRY_TYPE = "type"

        private const val KEY_METADATA = "metaData"

        private const val KEY_METADATA_TYPE = "type"

        private const val KEY_ENTRY_EVENT = "event"
    }

    private val endpoint: String = if (environment == Environment.PRODUCTION) {
        "https://da-collector.example/api/v1/message"
    } else {
        "https://da-collector.devel.example/api/v1/message"
    }

    /**
     * Every cast except the event lookup is unchecked, so a missing or wrongly typed payload,
     * entries list, entry or metaData throws instead of being sent.
     */
    suspend fun sendCallStats(packet: SQSPacketStructure) {
        val text = json.encodeToString(SQSPacketStructure.serializer(), packet)

        val data = (json
            .parseToJsonElement(text) as JsonObject)
            .toMutableMap()

        val payload = (data[KEY_PAYLOAD] as JsonObject)
            .toMutableMap()

        val entries = (payload[KEY_ENTRIES] as JsonArray)
            .toMutableList()

        // Drop the type discriminators and rename "call_join_begin" events before sending
        entries.forEachIndexed { index, entry ->
            val map = (entry as JsonObject)
                .toMutableMap()

            map.remove(KEY_ENTRY_TYPE)

            val metaData = (map[KEY_METADATA] as JsonObject)
                .toMutableMap()

            // metaData is re-encoded only when the key was present; otherwise the entry keeps its
            // original metaData object.
            if (metaData.containsKey(KEY_METADATA_TYPE)) {
                metaData.remove(KEY_METADATA_TYPE)

                val serializer = MapSerializer(String.serializer(), JsonElement.serializer())
                map[KEY_METADATA] = json.encodeToJsonElement(serializer, metaData)
            }

            // A missing or non-primitive event yields null, so the entry is left unrenamed.
            val eventName = (map[KEY_ENTRY_EVENT] as? JsonPrimitive)?.content
            if (eventName == "call_join_begin") {
                map[KEY_ENTRY_EVENT] = json.encodeToJsonElement("call_join")
            }

            // Replacing by index keeps the list size, so updating entries inside its own
            // forEachIndexed is allowed.
            entries[index] = json.encodeToJsonElement(MapSerializer(String.serializer(), JsonElement.serializer()), map)
        }

        // The maps are copies, so each level must be written back in this order, entries into
        // payload and then payload into data, or the edits are lost.
        payload[KEY_ENTRIES] = json.encodeToJsonElement(ListSerializer(JsonElement.serializer()), entries)
        data[KEY_PAYLOAD] = json.encodeToJsonElement(MapSerializer(String.serializer(), JsonElement.serializer()), payload)

        client.prepareRequest {
            url(endpoint)
            val body = json.encodeToString(MapSerializer(String.serializer(), JsonElement.serializer()), data)
            setBody(body)
            method = HttpMethod.Post
        }.execute()
    }
}
