package com.mireto.realtimekit.internal.media.webrtc

/**
 * Kind of media node a meeting runs on, as the server numbers it (1 Hive, 3 CF, as in the media
 * event id bases).
 */
enum class MediaNodeType(internal val value: Int) {
    HIVE(1),
    ROOM_NODE(2),
    CF(3);

    companion object {
        /**
         * Throws NoSuchElementException for a number with no entry, e.g. 4.
         */
        fun fromInt(value: Int): MediaNodeType = entries.first { it.value == value }
    }
}
