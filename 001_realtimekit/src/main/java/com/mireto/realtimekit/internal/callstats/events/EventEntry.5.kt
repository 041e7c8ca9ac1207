package com.mireto.realtimekit.internal.callstats.events

import kotlinx.datetime.Instant
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/**
 * Sealed so the serializer knows every subtype at compile time; each entry is encoded with a type
 * discriminator that picks the subclass on decode.
 */
@Serializable
internal sealed class EventEntry {

    // ========== Specific Entry Types ==========

    /**
     * EventEntry for pre-call test begin event.
     */
    @Serializable
    internal class PreCallTestBeginEntry(
        override var timestamp: Instant,
        override val metaData: EventData
    ) : EventEntry() {
        /**
         * Fixed per subclass, so an entry's event always matches its type and cannot be set by the
         * caller.
         */
        override val event: Event = Event.PRECALL_TEST_BEGIN
    }

    /**
     * EventEntry for pre-call test complete event.
     */
    @Serializable
    internal class PreCallTestCompleteEntry(
        override var timestamp: Instant,
        override val metaData: EventData.PreCallTestData
    ) : EventEntry() {
        override val event: Event = Event.PRECALL_TEST_COMPLETE
    }

    companion object {
        /**
         * Returns the polymorphic serializer for EventEntry.
         */
        fun serializer(): KSerializer<EventEntry> {
            return getCachedSerializer()
        }

        /**
         * Cached serializer retrieval.
         */
        private fun getCachedSerializer(): KSerializer<EventEntry> {
            // The cast is unchecked; a delegate holding another serializer type fails only when
            // used.
            @Suppress("UNCHECKED_CAST")
            return cachedSerializerDelegate.value as KSerializer<EventEntry>
        }
    }
}
