/*
 * Preset events get ids of (5 shl 16) + slug, which are 327680 and 327681.
 */
package com.mireto.realtimekit.socket.socketservice

internal enum class PresetSocketEvent(
    slug: Int,

) : SocketEvent {
    GET_USER_PRESET(0),
    UPDATE_USER_PRESET(1),
    ;

    /**
     * This must be declared before id, because id reads it during construction.
     */
    private val base = 5

    override val id = SocketServiceUtils.generateSocketEventId(base, slug)
}
