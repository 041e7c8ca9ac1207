package com.mireto.realtimekit.network.info

import com.mireto.realtimekit.internal.media.webrtc.MediaNodeType

/**
 * Provides the title and media node type of a meeting session.
 *
 * @property title the title of the meeting
 * @property sfu the media node type used for the meeting
 */
data class MeetingSessionInfo(val title :String, val sfu :MediaNodeType)
