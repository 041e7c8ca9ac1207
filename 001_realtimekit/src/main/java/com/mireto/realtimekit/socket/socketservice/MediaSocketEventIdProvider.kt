/*
 * Gives each media socket event a fixed id by OR-ing its slug into base 3 shl 24 (50331648), so
 * slug 5 yields 50331653. The ids are built once, on first use.
 */
package com.mireto.realtimekit.socket.socketservice

internal object MediaSocketEventIdProvider {
    private const val EVENT_BASE = 3 shl 24
    private val eventIds: Map<MediaSocketEvent, Int> = MediaSocketEvent.entries.associateWith {
        generateMediaEventId(EVENT_BASE, it.slug)
    }

    fun getId(mediaSocketEvent: MediaSocketEvent): Int = eventIds[mediaSocketEvent]
        ?: throw IllegalStateException("unknown media event: $mediaSocketEvent")

    fun generateMediaEventId(base: Int, slug: Int): Int {
        return base or slug
    }
}
