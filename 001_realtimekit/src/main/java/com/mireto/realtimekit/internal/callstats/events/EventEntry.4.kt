package com.mireto.realtimekit.internal.callstats.events

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
sealed class EventEntry {

    /**
     * Declared var so the timestamp can be reassigned after the entry is built.
     */
    abstract var timestamp: Instant

    abstract val metaData: EventData

    abstract val event: Event

    @Serializable
    class NetworkQualityTestBeginEntry(
        override var timestamp: Instant,
        override val metaData: EventData
    ) :
        EventEntry() {
        /**
         * Fixed per subclass, so callers identify the entry kind from the event rather than by
         * type checks.
         */
        override val event = Event.NET_QUALITY_TEST_BEGIN
    }

    @Serializable
    class NetworkQualityTestEndEntry(
        override var timestamp: Instant,
        override val metaData: EventData.NetworkQualityTestData
    ) :
        EventEntry() {
        override val event = Event.NET_QUALITY_TEST_END
    }
}
