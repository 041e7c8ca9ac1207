package com.mireto.realtimekit.internal.callstats.events

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
internal sealed class EventEntry {

    // Transport Events
    @Serializable
    internal class TransportConnectedEntry(
        override var timestamp: Instant,
        override val metaData: EventData,
    ) : EventEntry() {
        /**
         * Event is fixed per subclass, so the serializer writes it through EventSerializer rather
         * than the default enum form.
         */
        @Serializable(with = EventSerializer::class)
        override val event: Event = Event.TRANSPORT_CONNECTED
    }

    // Media Events
    @Serializable
    internal class VideoOffEntry(
        override var timestamp: Instant,
        override val metaData: EventData,
    ) : EventEntry() {
        @Serializable(with = EventSerializer::class)
        override val event: Event = Event.VIDEO_OFF
    }
}
