/*
 * Fetches per-user feature flags from the Flagsmith identities endpoint and answers flag lookups
 * from an in-memory map. initializeWithUserContext builds a JSON identify payload from the user
 * attributes, posts it with the environment key header and a per-request timeout, and on a 200
 * response passes the body to parseAndStoreFlags, which fills featureFlags. isFeatureEnabled and
 * getConfigValue only read that map, so they return false and an empty string until a successful
 * initialization has stored flags. Request and parse failures are logged rather than thrown.
 */
package com.mireto.realtimekit.featureflag

import com.mireto.realtimekit.observability.RtkLogger

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

internal class FlagsmithService(
    private val environmentKey: String,
    private val httpClient: HttpClient,
    private var timeout: Long = 5000
) : FeatureFlagService {

    /**
     * Keyed by flag name; entries are only added or overwritten and never removed, so a later
     * initialization merges over the flags already stored.
     */
    private val featureFlags = mutableMapOf<String, FeatureFlag>()

    /**
     * Identifies and processes user-specific feature flags based on the provided identifier and user attributes.
     *
     * This method sends a request to the Flagsmith API to identify the user and retrieve their
     * assigned feature flags. Any exception is logged and not rethrown.
     *
     * @param identifier A unique string that identifies the user.
     * @param userAttributes A map of attributes associated with the user.
     * @return `Unit`
     *
     * @see isFeatureEnabled for how to check the status of a flag after initialization.
     */
    override suspend fun initializeWithUserContext(identifier: String, userAttributes: Map<String, Any?>) {
        // The payload is built before the try block, so a missing required attribute or a wrongly
        // typed one throws out of this method instead of being logged.
        val payload = createIdentifyPayload(identifier, userAttributes)
        try {
            val response: HttpResponse = httpClient.post(FLAGSMITH_URL_IDENTIFY) {
                timeout {
                    // The label picks the class property rather than the timeout builder function;
                    // the client needs Ktor's HttpTimeout plugin installed for this setting to
                    // take effect.
                    requestTimeoutMillis = this@FlagsmithService.timeout
                }
                contentType(ContentType.Application.Json)
                header(HEADER_ENVIRONMENT_KEY, environmentKey)
                // Sending a JsonObject body and reading a JsonElement back both need a JSON
                // content converter installed on the client.
                setBody(payload)
            }

            // Any other status, including other 2xx codes, leaves the map unchanged and logs no
            // error; only the debug line below runs.
            if (response.status.value == HTTP_STATUS_CODE_OK) {
                val flagsmithJson = response.body<JsonElement>()
                parseAndStoreFlags(featureFlags, flagsmithJson)
            }

            RtkLogger.debug("flagsmith::allFlags::$featureFlags")
        } catch (e: Exception) {
            RtkLogger.error("flagsmith::init::error", e)
        }
    }


    /**
     * Expects a root object with a "flags" array of entries shaped like
     * {"feature":{"name":"a"},"enabled":true,"feature_state_value":"x"}. A missing array or a
     * non-object root aborts the whole parse, while a bad entry is logged and skipped, so [valid
     * "a", {"enabled":false}] stores only "a".
     */
    private fun parseAndStoreFlags(flagStore: MutableMap<String, FeatureFlag>, flagsmithJson: JsonElement) {
        try {
            val flagsArray = flagsmithJson.jsonObject[RESPONSE_KEY_FLAGS]?.jsonArray
                ?: error("flags array must be present")

            for (flagElement in flagsArray) {
                try {
                    // The name comes from the nested feature object, not from the entry itself; a
                    // numeric name is stored as its text.
                    val name = flagElement.jsonObject["feature"]?.jsonObject?.get(RESPONSE_KEY_FLAG_NAME)?.jsonPrimitive?.content
                        ?: error("flag name must not be null")
                    // A missing or null value, or one that is not a boolean, fails only this
                    // entry.
                    val enabled = flagElement.jsonObject[RESPONSE_KEY_FLAG_ENABLED]?.jsonPrimitive?.boolean
                        ?: error("flag enable status must be present")
                    // JSON null gives null; numbers and booleans come back as text, so 42 becomes
                    // "42", while an object or array value throws and skips the entry.
                    val value = flagElement.jsonObject[RESPONSE_KEY_FLAG_VALUE]?.jsonPrimitive?.contentOrNull
                    // With duplicate names, the later entry in the array wins.
                    flagStore[name] = FeatureFlag(name, enabled, value)
                } catch (ex: Exception) {
                    RtkLogger.error("FlagsmithRepository: failed to parse the flagsmith flag", ex)
                }
            }
        } catch (e: Exception) {
            RtkLogger.error("FlagsmithRepository: failed to parse the flagsmithJson", e)
        }
    }

    override fun isFeatureEnabled(featureName: String): Boolean {
        // Unknown names and flags not yet loaded both read as disabled.
        return featureFlags[featureName]?.enabled ?: false
    }

    override fun getConfigValue(configName: String): String {
        // A missing flag and a flag whose value is null both give an empty string.
        return featureFlags[configName]?.value ?: ""
    }

    companion object {
        private const val FLAGSMITH_URL_FLAGS = "https://edge.api.flagsmith.com/api/v1/flags/"
        private const val FLAGSMITH_URL_IDENTIFY = "https://edge.api.flagsmith.com/api/v1/identities/"
        private const val HEADER_ENVIRONMENT_KEY = "X-Environment-Key"
        private const val HTTP_STATUS_CODE_OK = 200

        // JSON parsing keys.
        private const val RESPONSE_KEY_FLAG_NAME = "name"
        private const val RESPONSE_KEY_FLAG_ENABLED = "enabled"
        private const val RESPONSE_KEY_FLAG_VALUE = "feature_state_value"
        private const val RESPONSE_KEY_FLAGS = "flags"

        // JSON payload building keys.
        private const val IDENTIFY_PAYLOAD_KEY_IDENTIFIER = "identifier"
        private const val IDENTIFY_PAYLOAD_KEY_TRAITS = "traits"
        private const val IDENTIFY_PAYLOAD_KEY_TRAIT_KEY = "trait_key"
        private const val IDENTIFY_PAYLOAD_KEY_TRAIT_VALUE = "trait_value"
    }

    /**
     * Internal data class to store flag information in a structured way.
     */
    private data class FeatureFlag(
        val name: String,
        val enabled: Boolean,
        val value: String? = null
    )

    /**
     * Creates the JSON payload from a map of user attributes using the kotlinx.serialization JSON builder.
     */
    private fun createIdentifyPayload(identifier: String, userAttributes: Map<String, Any?>): JsonObject {
        return buildJsonObject {
            put(IDENTIFY_PAYLOAD_KEY_IDENTIFIER, identifier)
            putJsonArray(IDENTIFY_PAYLOAD_KEY_TRAITS) {
                addJsonObject {
                    put(IDENTIFY_PAYLOAD_KEY_TRAIT_KEY, "entity")
                    // getValue throws when "entity" is absent, and the cast throws when it is not
                    // a String; roomName, sdkVersion, osName and osVersionName follow the same
                    // rule.
                    put(IDENTIFY_PAYLOAD_KEY_TRAIT_VALUE, userAttributes.getValue("entity") as String)
                }
                addJsonObject {
                    put(IDENTIFY_PAYLOAD_KEY_TRAIT_KEY, "clientId")
                    // clientId is optional: when it is absent or null, the trait is sent with a
                    // JSON null value.
                    put(IDENTIFY_PAYLOAD_KEY_TRAIT_VALUE, userAttributes["clientId"] as String?)
                }
                addJsonObject {
                    put(IDENTIFY_PAYLOAD_KEY_TRAIT_KEY, "roomName")
                    put(IDENTIFY_PAYLOAD_KEY_TRAIT_VALUE, userAttributes.getValue("roomName") as String)
                }
                addJsonObject {
                    put(IDENTIFY_PAYLOAD_KEY_TRAIT_KEY, "isAnonUser")
                    // An absent or null isAnonUser is sent as false, but a non-Boolean value fails
                    // the cast.
                    put(IDENTIFY_PAYLOAD_KEY_TRAIT_VALUE, (userAttributes["isAnonUser"] ?: false) as Boolean)
                }
                addJsonObject {
                    put(IDENTIFY_PAYLOAD_KEY_TRAIT_KEY, "sdkVersion")
                    put(IDENTIFY_PAYLOAD_KEY_TRAIT_VALUE, userAttributes.getValue("sdkVersion") as String)
                }
                addJsonObject {
                    put(IDENTIFY_PAYLOAD_KEY_TRAIT_KEY, "isMobile")
                    // Unlike isAnonUser, an absent or null isMobile defaults to true.
                    put(IDENTIFY_PAYLOAD_KEY_TRAIT_VALUE, (userAttributes["isMobile"] ?: true) as Boolean)
                }
                addJsonObject {
                    put(IDENTIFY_PAYLOAD_KEY_TRAIT_KEY, "osName")
                    put(IDENTIFY_PAYLOAD_KEY_TRAIT_VALUE, userAttributes.getValue("osName") as String)
                }
                addJsonObject {
                    put(IDENTIFY_PAYLOAD_KEY_TRAIT_KEY, "osVersionName")
                    put(IDENTIFY_PAYLOAD_KEY_TRAIT_VALUE, userAttributes.getValue("osVersionName") as String)
                }
            }
        }
    }
}
