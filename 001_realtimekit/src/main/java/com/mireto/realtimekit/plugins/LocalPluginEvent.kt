/*
 * Numeric ids for two kinds of local plugin event.
 */
package com.mireto.realtimekit.plugins

enum class LocalPluginEvent(val id: Int) {
    CUSTOM_PLUGIN_EVENT_TO_PARENT(20),

    SEND_DATA(24)
}
