/*
 * Shifts the base into bits 16 and above, then adds the slug; a slug above 65535 overflows into
 * the base bits.
 */
package com.mireto.realtimekit.socket.socketservice

object SocketServiceUtils {
    fun generateSocketEventId(eventBase: Int, slug: Int): Int {
        return (eventBase shl 16) + slug
    }
}
