/*
 * Maps every MediaSocketEvent to an id by ORing its slug into the subclass's base, and builds the
 * whole map once on the first getId call.
 */
package com.mireto.realtimekit.socket.socketservice

import kotlin.LazyThreadSafetyMode

abstract class MediaSocketEventIdProvider(base: Int) {
    /**
     * The map is built lazily, without locking; for example, base 1 shl 24 with slug 100 gives
     * 16777316.
     */
    private val eventIds: Map<MediaSocketEvent, Int> by lazy(LazyThreadSafetyMode.NONE) {
        MediaSocketEvent.entries.associateWith {
            generateMediaEventId(base, it.slug)
        }
    }

    fun getId(mediaSocketEvent: MediaSocketEvent): Int {
        return eventIds[mediaSocketEvent]
            ?: error("unknown media event: $mediaSocketEvent")
    }

    private companion object {
        fun generateMediaEventId(eventBase: Int, slug: Int): Int {
            return eventBase or slug
        }
    }
}
