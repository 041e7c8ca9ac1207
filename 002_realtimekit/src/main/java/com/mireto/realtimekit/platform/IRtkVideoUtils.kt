/*
 * Declares how views for a participant's camera and screen-share video are obtained and destroyed,
 * plus the self preview and a view cache switch.
 */
package com.mireto.realtimekit.platform

import com.mireto.realtimekit.RtkMeetingParticipant

interface IRtkVideoUtils {
    fun getVideoView(participant: RtkMeetingParticipant): VideoView?
    fun getScreenShareView(participant: RtkMeetingParticipant): VideoView

    fun destroyView(participant: RtkMeetingParticipant)
    fun destroyScreenShare(participant: RtkMeetingParticipant)
    val selfPreview: VideoView

    fun destroyAll()
    fun disableCache()
    fun enableCache()
}
