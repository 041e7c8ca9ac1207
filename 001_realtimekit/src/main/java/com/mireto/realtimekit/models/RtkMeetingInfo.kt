package com.mireto.realtimekit.models

import com.mireto.realtimekit.plugins.RtkClientPluginConfig
import com.mireto.realtimekit.plugins.RtkClientPluginPermissions

/**
 * Data class representing the meeting information required to join a conference.
 *
 * @property authToken The authentication token for the meeting.
 * @property enableAudio Whether audio should be enabled for the meeting.
 * @property enableVideo Whether video should be enabled for the meeting.
 * @property baseDomain The base domain for the meeting. The secondary constructors default it to "realtime.mireto.com".
 * @property plugins List of client plugins to configure for the meeting.
 */
class RtkMeetingInfo(
    val authToken: String,
    val enableAudio: Boolean = true,
    val enableVideo: Boolean = true,
    val baseDomain: String,
    val plugins: List<RtkClientPluginConfig> = emptyList(),
) {
    /**
     * Uses the default base domain and no plugins.
     */
    constructor(
        authToken: String,
        enableAudio: Boolean = true,
        enableVideo: Boolean = true,
    ) : this(authToken, enableAudio, enableVideo, DEFAULT_BASE_DOMAIN, emptyList())

    /**
     * Lets the caller choose the base domain. Plugins stay empty, so plugins can only be set
     * through the primary constructor or fromMap.
     */
    constructor(
        authToken: String,
        enableAudio: Boolean = true,
        enableVideo: Boolean = true,
        baseDomain: String = DEFAULT_BASE_DOMAIN,
    ) : this(authToken, enableAudio, enableVideo, baseDomain, emptyList())

    companion object {
        private const val DEFAULT_BASE_DOMAIN = "realtime.mireto.com"

        /**
         * Creates an RtkMeetingInfo instance from a Map.
         *
         * @param map The map containing meeting information.
         * @return An RtkMeetingInfo instance.
         */
        fun fromMap(map: Map<String, Any?>): RtkMeetingInfo {
            // Generic types are erased at runtime, so this cast only checks that an entry is a
            // Map. The key and value types are never verified.
            @Suppress("UNCHECKED_CAST")
            val pluginsList = (map["plugins"] as? List<*>)?.mapNotNull { entry ->
                // Entries that are not maps or lack a required field are skipped
                val pluginMap = entry as? Map<String, Any?> ?: return@mapNotNull null
                // Permissions are optional. If they are missing or not a map, both flags default
                // to false.
                val permissionsMap = pluginMap["permissions"] as? Map<String, Any?>
                // id, name, icon and url must all be strings. If any one is missing or has another
                // type, the whole entry is dropped rather than failing the parse.
                RtkClientPluginConfig(
                    id = pluginMap["id"] as? String ?: return@mapNotNull null,
                    name = pluginMap["name"] as? String ?: return@mapNotNull null,
                    icon = pluginMap["icon"] as? String ?: return@mapNotNull null,
                    url = pluginMap["url"] as? String ?: return@mapNotNull null,
                    permissions =
                        RtkClientPluginPermissions(
                            canActivate = permissionsMap?.get("canActivate") as? Boolean ?: false,
                            canDeactivate = permissionsMap?.get("canDeactivate") as? Boolean ?: false,
                        ),
                )
            } ?: emptyList()

            // Unlike plugins, these four keys are required. A missing key or a value of the wrong
            // type throws here. A missing or non-list "plugins" gives an empty list.
            return RtkMeetingInfo(
                authToken = map["authToken"] as String,
                enableAudio = map["enableAudio"] as Boolean,
                enableVideo = map["enableVideo"] as Boolean,
                baseDomain = map["baseDomain"] as String,
                plugins = pluginsList,
            )
        }
    }
}
