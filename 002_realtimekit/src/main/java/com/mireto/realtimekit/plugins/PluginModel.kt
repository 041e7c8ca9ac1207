/*
 * Tracks one plugin's local enabled state and builds the data messages it sends. enableLocal
 * authorizes through the API client, builds a launch URL from the token, and only then stores
 * enabledBy, authToken, urlToLoad and active together; disableLocal clears all four.
 * formatSendDataPayload wraps an event name and serialized data, then picks an envelope shape from
 * pluginSocketServer.
 */
package com.mireto.realtimekit.plugins

import com.mireto.realtimekit.network.IApiClient
import com.mireto.realtimekit.observability.RtkLogger
import com.mireto.realtimekit.utils.JsonUtils
import com.mireto.realtimekit.utils.Result
import io.ktor.http.URLBuilder
import io.ktor.http.set
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

internal class PluginModel (
    private val id: String,
    private val baseUrl: String,
    private val realtimeKitBaseUrl: String,
    private val pluginsApi: IApiClient,
    private val pluginSocketServer: String
) {
    companion object {
        // Send data json payload
        private const val KEY_SEND_DATA_EVENT_NAME = "eventName"
        private const val KEY_SEND_DATA_DATA = "data"
        private const val TYPE_PLUGIN_INTERNAL_DATA = "websocket/plugin-internal-data"
    }

    /**
     * These four change together: set on a successful enableLocal and cleared by disableLocal, so
     * they stay null while active is false.
     */
    var enabledBy: String? = null
        private set
    var authToken: String? = null
        private set
    var urlToLoad: String? = null
        private set
    var active: Boolean = false
        private set

    suspend fun enableLocal(enabledBy: String): Result<Unit, Exception> {
        // A repeat call while active skips authorization and keeps the first enabledBy.
        if (active) {
            RtkLogger.info("PluginModel::enableLocal::success already active")
            return Result.Success(Unit)
        }

        return try {
            // Any exception from authorization or URL building is caught below and returned as
            // Failure, leaving the state unchanged.
            val authToken = pluginsApi.authorizePlugin(id).data.token

            val urlToLoad = URLBuilder(baseUrl)
            urlToLoad.set {
                // set replaces any value baseUrl already has for these names; parent goes through
                // encodedParameters so the star is written without encoding.
                parameters.set("auth", authToken)
                parameters.set("pluginId", id)
                parameters.set("backend", realtimeKitBaseUrl)

                // Allow the plugin to post messages to any parent origin.
                encodedParameters.set("parent", "*")
            }

            // Async delay but then update properties
            if (!active) {
                // Active is re-checked after the suspending authorize call, so if another call
                // finished first, its values are kept.
                this.enabledBy = enabledBy
                this.authToken = authToken
                this.urlToLoad = urlToLoad.buildString()
                this.active = true
            }

            RtkLogger.info("PluginModel::enableLocal::success")
            Result.Success(Unit)
        } catch (e: Exception) {
            RtkLogger.error("PluginModel::enableLocal::failure", e)
            Result.Failure(e)
        }
    }

    /**
     * Makes no API call and returns Success even when already inactive.
     */
    fun disableLocal(): Result<Unit, Exception> {
        if (active) {
            // No need to wait for async response, simply clear
            enabledBy = null
            authToken = null
            urlToLoad = null
            active = false
        }

        RtkLogger.info("PluginModel::disableLocal::success")
        return Result.Success(Unit)
    }

    fun formatSendDataPayload(eventName: String, data: Any?): PluginMessage? {
        // A null from serializeAny logs at info level and yields no message, so callers must
        // handle null.
        val dataJsonElement = JsonUtils.serializeAny(data) ?: run {
            RtkLogger.info("PluginModel::formatSendDataPayload::invalid data for $eventName")
            return null
        }

        val sendDataPayloadJsonObject = buildJsonObject {
            put(KEY_SEND_DATA_EVENT_NAME, eventName)
            put(KEY_SEND_DATA_DATA, dataJsonElement)
        }

        // Only the exact value "socket-service" gives
        // {"type":24,"uuid":…,"payload":{"eventName":…,"data":…}}; any other gives
        // {"type":"websocket/plugin-internal-data","payload":{"pluginId":id,"data":{"eventName":…,"data":…}}}.
        val sendDataJsonObject = when (pluginSocketServer) {
            "socket-service" -> createSocketServiceSendDataJsonObject(sendDataPayloadJsonObject)
            else -> createRoomNodeSendDataJsonObject(sendDataPayloadJsonObject)
        }

        return PluginMessage(sendDataJsonObject)
    }

    /**
     * Nests the event payload under this plugin's id.
     */
    private fun createRoomNodeSendDataJsonObject(dataJsonObject: JsonObject): JsonObject {
        return buildJsonObject {
            put("type", TYPE_PLUGIN_INTERNAL_DATA)
            putJsonObject("payload") {
                put("pluginId", id)
                put("data", dataJsonObject)
            }
        }
    }

    /**
     * Here type is the numeric SEND_DATA id rather than a string.
     */
    private fun createSocketServiceSendDataJsonObject(payloadJsonObject: JsonObject): JsonObject {
        return buildJsonObject {
            put("type", LocalPluginEvent.SEND_DATA.id)
            put("uuid", "")
            put("payload", payloadJsonObject)
        }
    }
}
