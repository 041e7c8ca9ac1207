/*
 * Bundles the auth token, meeting config and base URL. Equality, hashing and toString use only
 * these three constructor values.
 */
package com.mireto.realtimekit.meta

class MeetingInfo(
    val authToken: String,
    val config: MeetingConfig,
    val baseUrl: String,
) {
    /**
     * Title and start time are mutable and are left out of equals and hashCode, so setting them
     * never changes a MeetingInfo's equality or hash.
     */
    internal var meetingTitle: String? = null
    internal var meetingStartedAt: String? = null

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MeetingInfo) return false

        if (authToken != other.authToken) return false
        if (config != other.config) return false
        if (baseUrl != other.baseUrl) return false

        return true
    }

    override fun hashCode(): Int {
        var result = authToken.hashCode()
        result = 31 * result + config.hashCode()
        result = 31 * result + baseUrl.hashCode()
        return result
    }

    override fun toString(): String {
        return "MeetingInfo(authToken=$authToken, config=$config, baseUrl=$baseUrl)"
    }
}
