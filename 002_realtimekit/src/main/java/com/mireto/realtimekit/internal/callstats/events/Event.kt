/*
 * Lists, as enum constants, each kind of call-stats event that can be recorded, covering call
 * setup, media toggles, device changes, connectivity and screenshare.
 */
package com.mireto.realtimekit.internal.callstats.events

import kotlinx.serialization.Serializable

/**
 * Encoding goes through EventSerializer instead of default enum handling, so renaming or
 * reordering constants changes the written form only as far as that serializer relies on names or
 * ordinals.
 */
@Serializable(with = EventSerializer::class)
internal enum class Event {
    PRECALL_TEST_BEGIN,
    PRECALL_TEST_COMPLETE,
    CALL_JOIN_BEGIN,
    NET_QUALITY_TEST_BEGIN,
    NET_QUALITY_TEST_END,
    WEBSOCKET_CONNECTED,
    TRANSPORT_CONNECTED,
    AUDIO_ON,
    AUDIO_OFF,
    VIDEO_ON,
    VIDEO_OFF,
    PARTICIPANT_ROLE,
    PING_STAT,
    DISCONNECT,
    RECONNECT_ATTEMPT,
    SCREENSHARE_START_REQUESTED,
    SCREENSHARE_STARTED,
    SCREENSHARE_STOPPED,
    TAB_CHANGE,
    BROWSER_BACKGROUNDED,
    BROWSER_FOREGROUNDED,
    DOMINANT_SPEAKER,
    AUDIO_DEVICES_UPDATES,
    VIDEO_DEVICES_UPDATES,
    SPEAKER_DEVICES_UPDATES,
    SELECTED_MICROPHONE_UPDATE,
    SELECTED_CAMERA_UPDATE,
    SELECTED_SPEAKER_UPDATE,
    MEDIA_PERMISSION,
    LEGACY_SWITCH,
    AUDIO_PLAY_FAILED,
    VIDEO_PLAY_FAILED,
    AUDIO_TRACK_MUTED,
    VIDEO_TRACK_MUTED;
}
