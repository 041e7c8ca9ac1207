/*
 * Carries meeting join settings: an auth token, audio and video flags that default to on, and a
 * base domain.
 */
package com.mireto.realtimekit.models

class RtkMeetingInfo(
    val authToken: String,
    val enableAudio: Boolean = true,
    val enableVideo: Boolean = true,
    val baseDomain: String
) {
    /**
     * Fills baseDomain with the built-in default when callers leave it out.
     */
    constructor(
        authToken: String,
        enableAudio: Boolean = true,
        enableVideo: Boolean = true
    ) : this(authToken, enableAudio, enableVideo, DEFAULT_BASE_DOMAIN)

    companion object {
        private const val DEFAULT_BASE_DOMAIN = "dyte.io"

        // All four keys are required with exact types, and no defaults apply; a missing key or a
        // value of another type throws.
        fun fromMap(map: Map<String, Any>): RtkMeetingInfo {
            val authToken = map["authToken"] as String
            val enableAudio = map["enableAudio"] as Boolean
            val enableVideo = map["enableVideo"] as Boolean
            val baseDomain = map["baseDomain"] as String
            return RtkMeetingInfo(authToken, enableAudio, enableVideo, baseDomain)
        }
    }
}
