/*
 * Holds a plugin's id, name, icon, URL and permissions, and rejects at construction any URL whose
 * scheme is not http or https. Equality and hashing compare all five properties, so configs with
 * equal values behave as the same key in sets and maps.
 */
package com.mireto.realtimekit.plugins

/**
 * Immutable configuration for an SDK-managed plugin provided by the SDK consumer.
 */
class RtkClientPluginConfig(
    val id: String,
    val name: String,
    val icon: String,
    val url: String,
    val permissions: RtkClientPluginPermissions
) {
    init {
        val lower = url.lowercase()
        if (!lower.startsWith("https://") && !lower.startsWith("http://")) {
            throw RtkInvalidPluginUrlException(url)
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RtkClientPluginConfig) return false

        if (id != other.id) return false
        if (name != other.name) return false
        if (icon != other.icon) return false
        if (url != other.url) return false
        if (permissions != other.permissions) return false

        return true
    }

    /**
     * Uses the same five fields as equals, so equal configs always hash equally.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + icon.hashCode()
        result = 31 * result + url.hashCode()
        result = 31 * result + permissions.hashCode()
        return result
    }

    override fun toString(): String = "RtkClientPluginConfig(id=$id, name=$name, icon=$icon, url=$url, permissions=$permissions)"
}
