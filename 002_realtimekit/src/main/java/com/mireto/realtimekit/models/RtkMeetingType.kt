/*
 * Names the kinds of meeting a session can have.
 */
package com.mireto.realtimekit.models

enum class RtkMeetingType {
    GROUP_CALL,
    WEBINAR,
    AUDIO_ROOM,
    LIVESTREAM,
    ;

    companion object {
        /**
         * valueOf needs the exact constant name, so "webinar" throws IllegalArgumentException.
         */
        fun fromViewTypeString(viewType: String): RtkMeetingType {
            return RtkMeetingType.valueOf(viewType)
        }
    }
}
