/*
 * Holds plugin error codes and message texts, and names each PluginError subtype for the shared
 * ErrorStringProvider formatting that PluginError.toString calls.
 */
package com.mireto.realtimekit.plugins

import com.mireto.realtimekit.errors.ErrorStringProvider

internal object PluginErrorUtils : ErrorStringProvider<PluginError>() {
    const val ERR_CODE_PERMISSION_DENIED = 6000
    const val ERR_CODE_NOT_ACTIVE = 6001

    const val ERR_MSG_LAUNCH_PERMISSION_DENIED = "User does have permission to launch plugins. Please allow it in the user’s preset."
    const val ERR_MSG_CLOSE_PERMISSION_DENIED = "User does have permission to close plugins. Please allow it in the user’s preset."
    const val ERR_MSG_PLUGIN_NOT_ACTIVE = "Cannot send data. The plugin is inactive."

    /**
     * NotActive is matched by equality as a singleton and PermissionDenied by type; any other
     * subtype falls back to the generic name.
     */
    override fun getErrorClassName(error: PluginError): String {
        return when (error) {
            PluginError.NotActive -> "NotActive"
            is PluginError.PermissionDenied -> "PermissionDenied"
            else -> "PluginError"
        }
    }
}
