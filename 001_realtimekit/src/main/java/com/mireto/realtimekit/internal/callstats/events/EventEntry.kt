package com.mireto.realtimekit.internal.callstats.events

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
internal sealed class EventEntry {

    abstract val event: Event
    /**
     * Declared var so the time can be reassigned after the entry is built.
     */
    abstract var timestamp: Instant
    abstract val metaData: EventData

    @Serializable
    internal class AudioOffEntry(override var timestamp: Instant, override val metaData: EventData) : EventEntry() {
        /**
         * Fixed per subclass, so the event type is implied by which entry class is serialized.
         */
        override val event: Event = Event.AUDIO_OFF
    }
}
