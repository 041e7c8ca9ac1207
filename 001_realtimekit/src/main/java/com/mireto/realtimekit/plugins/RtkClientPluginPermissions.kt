/*
 * Two flags that say whether a plugin may be activated or deactivated, compared by value. The
 * controller checks canActivate before activating, and it also allows deactivation when the caller
 * enabled the plugin.
 */
package com.mireto.realtimekit.plugins

class RtkClientPluginPermissions(
    val canActivate: Boolean,
    val canDeactivate: Boolean
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RtkClientPluginPermissions) return false

        if (canActivate != other.canActivate) return false
        if (canDeactivate != other.canDeactivate) return false

        return true
    }

    override fun hashCode(): Int {
        var result = canActivate.hashCode()
        result = 31 * result + canDeactivate.hashCode()
        return result
    }

    override fun toString(): String =
        "RtkClientPluginPermissions(canActivate=$canActivate, canDeactivate=$canDeactivate)"
}
