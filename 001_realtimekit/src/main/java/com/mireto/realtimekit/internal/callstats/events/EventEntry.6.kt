package com.mireto.realtimekit.internal.callstats.events

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/*
 * Base type of the recorded call events. Each nested entry type fixes its event kind
 * and carries a timestamp and metadata.
 */
@Serializable
internal sealed class EventEntry {

    /**
     * Declared var so the timestamp can be reassigned after the entry is built; the event kind and
     * metadata stay fixed.
     */
    abstract var timestamp: Instant
    abstract val event: Event
    abstract val metaData: EventData

    @Serializable
    internal class ReconnectAttemptEntry(
        override var timestamp: Instant,
        override val metaData: EventData,
    ) : EventEntry() {

        /**
         * The event kind is a fixed initializer, not a constructor argument, so each entry type
         * always reports its own kind and serializes it through EventSerializer.
         */
        @Serializable(with = EventSerializer::class)
        override val event: Event = Event.RECONNECT_ATTEMPT
    }

    @Serializable
    internal class ScreenShareRequestedEntry(
        override var timestamp: Instant,
        override val metaData: EventData,
    ) : EventEntry() {

        @Serializable(with = EventSerializer::class)
        override val event: Event = Event.SCREENSHARE_START_REQUESTED
    }
}
