package com.mireto.realtimekit.internal.callstats.events

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/**
 * Sealed so kotlinx.serialization can resolve every subclass polymorphically; the serialized form
 * carries a class discriminator telling which entry to rebuild.
 */
@Serializable
internal sealed class EventEntry {
    abstract val event: Event
    /**
     * Mutable so the timestamp can be reassigned after construction.
     */
    abstract var timestamp: Instant
    abstract val metaData: EventData

    @Serializable
    internal class ScreenShareStartedEntry(
        override var timestamp: Instant,
        override val metaData: EventData,
    ) : EventEntry() {
        /**
         * Fixed per subclass, so the entry type alone determines the event.
         */
        override val event: Event = Event.SCREENSHARE_STARTED
    }

    @Serializable
    internal class ScreenShareStoppedEntry(
        override var timestamp: Instant,
        override val metaData: EventData,
    ) : EventEntry() {
        override val event: Event = Event.SCREENSHARE_STOPPED
    }
    // --- Screenshare events ends---
}
