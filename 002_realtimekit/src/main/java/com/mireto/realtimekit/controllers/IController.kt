package com.mireto.realtimekit.controllers

import com.mireto.realtimekit.RealtimeKitClient
import com.mireto.realtimekit.chat.RtkChat
import com.mireto.realtimekit.errors.MeetingError
import com.mireto.realtimekit.livestream.RtkLivestream
import com.mireto.realtimekit.meta.RtkMeta
import com.mireto.realtimekit.models.RtkMeetingInfo
import com.mireto.realtimekit.plugins.RtkPlugins
import com.mireto.realtimekit.polls.RtkPolls
import com.mireto.realtimekit.recording.RtkRecording
import com.mireto.realtimekit.self.RtkSelfParticipant

/**
 * Main entry point of the SDK. It is responsible for joining a room and gives access to the components of the
 * SDK.
 */
interface IController {
    /**
     * Gives access to the self component, which represents the local peer.
     */
    val self: RtkSelfParticipant

    /**
     * Gives access to the recording component.
     */
    val recording: RtkRecording

    /**
     * Allows to send or receive a chat message from other clients
     */
    val chat: RtkChat

    /**
     * Allows to send or receive polls from other users.
     */
    val polls: RtkPolls

    /**
     * Holds the [RtkMeta] component of the meeting.
     */
    val meta: RtkMeta

    /**
     * Initializes the SDK.
     *
     * @param meetingClient the meeting client,
     * @param rtkMeetingInfo information about the meeting to join,
     * @param onInitCompleted gets called after successful initialization, could be ignored,
     * @param onInitFailed gets called if there was an error during initialization, could be ignored.
     */
    suspend fun init(
        meetingClient: RealtimeKitClient,
        rtkMeetingInfo: RtkMeetingInfo,
        onInitCompleted: (() -> Unit)? = null,
        onInitFailed: ((MeetingError) -> Unit)? = null
    )

    /**
     * Joins the room.
     */
    suspend fun joinRoom()

    /**
     * Joins the room, reporting success or failure through the given callbacks.
     */
    suspend fun joinRoom(onRoomJoined: () -> Unit, onRoomJoinFailed: (MeetingError) -> Unit)

    /**
     * Removes the client from the current room and clean up
     */
    suspend fun leaveRoom()

    /**
     * Releases the SDK, reporting success or failure through the optional callbacks.
     */
    suspend fun release(onReleaseSuccess: (() -> Unit)? = null, onReleaseFailed: ((MeetingError) -> Unit)? = null)

    /**
     * Gives access to the plugins component of the meeting.
     */
    val plugins: RtkPlugins

    /**
     * Gives access to the livestream component of the meeting.
     */
    val livestream: RtkLivestream
}
