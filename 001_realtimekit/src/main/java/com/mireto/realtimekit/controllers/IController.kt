/*
 * Declares the contract for a meeting controller: suspend calls that set up a meeting from a
 * client and its meeting info, then join, leave and release the room, plus read-only handles to
 * feature objects such as chat, polls, recording and AI.
 */
package com.mireto.realtimekit.controllers

import com.mireto.realtimekit.RealtimeKitClient
import com.mireto.realtimekit.ai.RtkAi
import com.mireto.realtimekit.chat.RtkChat
import com.mireto.realtimekit.errors.MeetingError
import com.mireto.realtimekit.livestream.RtkLivestream
import com.mireto.realtimekit.meta.RtkMeta
import com.mireto.realtimekit.models.RtkMeetingInfo
import com.mireto.realtimekit.plugins.RtkPlugins
import com.mireto.realtimekit.polls.RtkPolls
import com.mireto.realtimekit.recording.RtkRecording
import com.mireto.realtimekit.self.RtkSelfParticipant

interface IController {
    suspend fun joinRoom()

    /**
     * Reports the outcome through the two lambdas instead of returning it, with any failure given
     * as a MeetingError.
     */
    suspend fun joinRoom(onRoomJoined: () -> Unit, onRoomJoinFailed: (error: MeetingError) -> Unit)

    suspend fun init(
        meetingClient: RealtimeKitClient,
        rtkMeetingInfo: RtkMeetingInfo,
        onInitCompleted: (() -> Unit)? = null,
        onInitFailed: ((error: MeetingError) -> Unit)? = null,
    )

    /**
     * Both callbacks default to null, so a caller may skip either outcome.
     */
    suspend fun release(
        onReleaseSuccess: (() -> Unit)? = null,
        onReleaseFailed: ((error: MeetingError) -> Unit)? = null,
    )

    suspend fun leaveRoom()

    val self: RtkSelfParticipant
    val recording: RtkRecording
    val chat: RtkChat
    val polls: RtkPolls
    val meta: RtkMeta
    val plugins: RtkPlugins
    val livestream: RtkLivestream
    val ai: RtkAi
}
