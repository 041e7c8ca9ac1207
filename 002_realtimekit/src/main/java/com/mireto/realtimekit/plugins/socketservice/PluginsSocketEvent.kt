/*
 * Lists the plugin socket events, giving each constant a numeric id built from a shared base of 2
 * and its own slug.
 */
package com.mireto.realtimekit.plugins.socketservice

import com.mireto.realtimekit.socket.socketservice.SocketServiceUtils

enum class PluginsSocketEvent(slug: Int) {
    // Plugins
    GET_PLUGINS(0),
    ADD_PLUGIN(1),
    ENABLE_PLUGIN_FOR_ROOM(2),
    DISABLE_PLUGIN_FOR_PEERS(3),
    ENABLE_PLUGIN_FOR_PEERS(4),
    DISABLE_PLUGIN_FOR_ROOM(5),
    REMOVE_PLUGIN(6),
    CUSTOM_PLUGIN_EVENT_TO_ROOM(7),
    CUSTOM_PLUGIN_EVENT_TO_PEERS(8),

    STORE_INSERT_KEYS(9),
    STORE_GET_KEYS(10),
    STORE_DELETE_KEYS(11),
    STORE_DELETE(12);

    private val base: Int = 2;
    /**
     * Base must stay declared above id, because properties initialize in order and a later base
     * would still read 0 here.
     */
    val id: Int = SocketServiceUtils.generateSocketEventId(base, slug)
}
