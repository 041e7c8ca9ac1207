/*
 * Models call-statistics events as a closed, serializable set of entries, each pairing a fixed
 * Event tag with a timestamp and metadata. Every subclass takes timestamp and metaData through its
 * constructor and sets event in its body, so a caller picks the kind of event only by picking the
 * class. Because the base is a sealed @Serializable class, kotlinx.serialization encodes entries
 * polymorphically with a class discriminator, which by default is each subclass's fully qualified
 * name. Renaming or moving a subclass therefore changes its serialized form.
 */
package com.mireto.realtimekit.internal.callstats.events

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/**
 * The set of concrete kinds is fixed at compile time, so a when over EventEntry can be exhaustive
 * without an else branch.
 */
@Serializable
internal sealed class EventEntry {

    /**
     * The tag is not a constructor parameter; each subclass sets it from an initializer, so its
     * value is decided by the class alone.
     */
    abstract val event: Event
    /**
     * Declared var so the time can be reassigned after an entry is built, while event and metaData
     * stay fixed.
     */
    abstract var timestamp: Instant
    /**
     * Subclasses may narrow this to a specific EventData subtype, as CallJoinEntry,
     * NetworkQualityTestEndEntry, PreCallTestCompleteEntry and PingStatsEntry do, which forces
     * callers to supply the matching data class.
     */
    abstract val metaData: EventData

    @Serializable
    internal class AudioOffEntry(override var timestamp: Instant, override val metaData: EventData) : EventEntry() {
        override val event: Event = Event.AUDIO_OFF
    }

    @Serializable
    internal class AudioOnEntry(override var timestamp: Instant, override val metaData: EventData) : EventEntry() {
        /**
         * Entries built in code always carry AUDIO_ON as their event.
         */
        @Serializable(with = EventSerializer::class)
        override val event: Event = Event.AUDIO_ON
    }

    @Serializable
    internal class AudioPlaybackFailureEntry(override var timestamp: Instant, override val metaData: EventData) : EventEntry() {
        /**
         * As in AudioOnEntry, the tag is written through EventSerializer instead of Event's
         * default serializer.
         */
        @Serializable(with = EventSerializer::class)
        override val event: Event = Event.AUDIO_PLAY_FAILED
    }

    /**
     * Requires EventData.CallJoinData, so a join entry cannot be created with generic metadata.
     */
    @Serializable
    internal class CallJoinEntry(
        override var timestamp: Instant,
        override val metaData: EventData.CallJoinData,
    ) : EventEntry() {
        override val event: Event = Event.CALL_JOIN
    }

    @Serializable
    internal class AudioTrackFailureEntry(
        override var timestamp: Instant,
        override val metaData: EventData,
    ) : EventEntry() {
        override val event: Event = Event.AUDIO_TRACK_MUTED
    }

    @Serializable
    internal class NetworkQualityTestBeginEntry(
        override var timestamp: Instant,
        override val metaData: EventData
    ) :
        EventEntry() {
        override val event = Event.NET_QUALITY_TEST_BEGIN
    }

    /**
     * Only the end of the test is typed with NetworkQualityTestData; the begin entry above accepts
     * any EventData.
     */
    @Serializable
    internal class NetworkQualityTestEndEntry(
        override var timestamp: Instant,
        override val metaData: EventData.NetworkQualityTestData
    ) :
        EventEntry() {
        override val event = Event.NET_QUALITY_TEST_END
    }

    // ========== Specific Entry Types ==========

    /**
     * EventEntry for pre-call test begin event.
     */
    @Serializable
    internal class PreCallTestBeginEntry(
        override var timestamp: Instant,
        override val metaData: EventData
    ) : EventEntry() {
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
        /**
         * Pairs with PreCallTestBeginEntry; only the completion carries PreCallTestData.
         */
        override val event: Event = Event.PRECALL_TEST_COMPLETE
    }

    @Serializable
    internal class ReconnectAttemptEntry(
        override var timestamp: Instant,
        override val metaData: EventData,
    ) : EventEntry() {

        /**
         * The EventSerializer annotation applies to this property alone, changing how the tag is
         * written without affecting timestamp or metaData.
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

    @Serializable
    internal class ScreenShareStartedEntry(
        override var timestamp: Instant,
        override val metaData: EventData,
    ) : EventEntry() {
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

    // Transport Events
    @Serializable
    internal class TransportConnectedEntry(
        override var timestamp: Instant,
        override val metaData: EventData,
    ) : EventEntry() {
        /**
         * The tag is written with EventSerializer, whereas the neighbouring screenshare entries
         * use Event's default serializer.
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

    /**
     * Unlike VideoOffEntry above, this tag carries no EventSerializer annotation, so it uses
     * Event's default serializer.
     */
    @Serializable
    internal class VideoOnEntry(override var timestamp: Instant, override val metaData: EventData) : EventEntry() {
        override val event: Event = Event.VIDEO_ON
    }

    @Serializable
    internal class DisconnectEntry(override var timestamp: Instant, override val metaData: EventData) : EventEntry() {
        override val event: Event = Event.DISCONNECT
    }

    /**
     * Ping statistics must arrive as EventData.PingStatsData, giving consumers typed access
     * without a cast.
     */
    @Serializable
    internal class PingStatsEntry(override var timestamp: Instant, override val metaData: EventData.PingStatsData) : EventEntry() {
        override val event: Event = Event.PING_STAT
    }

    @Serializable
    internal class WebSocketConnectedEntry(override var timestamp: Instant, override val metaData: EventData) : EventEntry() {
        override val event: Event = Event.WEBSOCKET_CONNECTED
    }

    @Serializable
    internal class DominantSpeakerEntry(override var timestamp: Instant, override val metaData: EventData) : EventEntry() {
        override val event: Event = Event.DOMINANT_SPEAKER
    }

    @Serializable
    internal class LegacySwitchEntry(override var timestamp: Instant, override val metaData: EventData) : EventEntry() {
        override val event: Event = Event.LEGACY_SWITCH
    }

    @Serializable
    internal class MediaPermissionEntry(override var timestamp: Instant, override val metaData: EventData) : EventEntry() {
        override val event: Event = Event.MEDIA_PERMISSION
    }

    @Serializable
    internal class ParticipantRoleToggleEntry(override var timestamp: Instant, override val metaData: EventData) : EventEntry() {
        override val event: Event = Event.PARTICIPANT_ROLE
    }

    @Serializable
    internal class VideoPlaybackFailureEntry(override var timestamp: Instant, override val metaData: EventData) : EventEntry() {
        override val event: Event = Event.VIDEO_PLAY_FAILED
    }

    /**
     * Takes generic EventData, like most entries here; only the four subclasses named at metaData
     * narrow it.
     */
    @Serializable
    internal class VideoTrackFailureEntry(override var timestamp: Instant, override val metaData: EventData) : EventEntry() {
        override val event: Event = Event.VIDEO_TRACK_MUTED
    }
}
