/*
 * Lists the call stats event names. They are serialized through EventSerializer rather than the
 * default enum form. Each constant has a trailing comment giving its ordinal, and eventCategoryMap
 * assigns every constant a major or minor category.
 */
package com.mireto.realtimekit.internal.callstats.events

import kotlinx.serialization.Serializable

/**
 * All recognized call stats event names.
 */
@Serializable(with = EventSerializer::class)
enum class Event {
    PRECALL_TEST_BEGIN, // 0
    PRECALL_TEST_COMPLETE, // 1
    CALL_JOIN, // 2
    NET_QUALITY_TEST_BEGIN, // 3
    NET_QUALITY_TEST_END, // 4
    WEBSOCKET_CONNECTED, // 5
    TRANSPORT_CONNECTED, // 6
    AUDIO_ON, // 7
    AUDIO_OFF, // 8
    VIDEO_ON, // 9
    VIDEO_OFF, // 10
    PARTICIPANT_ROLE, // 11
    PING_STAT, // 12
    DISCONNECT, // 13
    RECONNECT_ATTEMPT, // 14
    SCREENSHARE_START_REQUESTED, // 15
    SCREENSHARE_STARTED, // 16
    SCREENSHARE_STOPPED, // 17
    TAB_CHANGE, // 18
    BROWSER_BACKGROUNDED, // 19
    BROWSER_FOREGROUNDED, // 20
    DOMINANT_SPEAKER, // 21
    AUDIO_DEVICES_UPDATES, // 22
    VIDEO_DEVICES_UPDATES, // 23
    SPEAKER_DEVICES_UPDATES, // 24
    SELECTED_MICROPHONE_UPDATE, // 25
    SELECTED_CAMERA_UPDATE, // 26
    SELECTED_SPEAKER_UPDATE, // 27
    MEDIA_PERMISSION, // 28
    LEGACY_SWITCH, // 29
    AUDIO_PLAY_FAILED, // 30
    VIDEO_PLAY_FAILED, // 31
    AUDIO_TRACK_MUTED, // 32
    VIDEO_TRACK_MUTED, // 33
    /**
     * Inserting or reordering constants shifts the later ordinals and makes the trailing numbers
     * stale. A new constant also needs its own eventCategoryMap entry, because that map currently
     * lists each one.
     */
    ;
}
