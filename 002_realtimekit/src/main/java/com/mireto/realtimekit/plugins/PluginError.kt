/*
 * Models plugin failures as a sealed RtkError with a fixed code and message each; toString
 * delegates formatting to PluginErrorUtils.
 */
package com.mireto.realtimekit.plugins

import com.mireto.realtimekit.errors.RtkError

sealed class PluginError(override val code: Int, override val message: String) :
    RtkError {

    /**
     * The literal 6001 equals PluginErrorUtils.ERR_CODE_NOT_ACTIVE.
     */
    object NotActive :
        PluginError(6001, PluginErrorUtils.ERR_MSG_PLUGIN_NOT_ACTIVE)

    class PermissionDenied(errorMessage: String) :
        PluginError(
            PluginErrorUtils.ERR_CODE_PERMISSION_DENIED,
            errorMessage
        )

    override fun toString(): String = PluginErrorUtils.errorToString(this)
}
