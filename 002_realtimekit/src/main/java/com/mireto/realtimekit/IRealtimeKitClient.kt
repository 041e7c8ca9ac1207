package com.mireto.realtimekit

import com.mireto.realtimekit.chat.RtkChat
import com.mireto.realtimekit.chat.RtkChatEventListener
import com.mireto.realtimekit.errors.MeetingError
import com.mireto.realtimekit.events.RtkDataUpdateListener
import com.mireto.realtimekit.livestream.RtkLivestream
import com.mireto.realtimekit.livestream.RtkLivestreamEventListener
import com.mireto.realtimekit.meta.RtkMeta
import com.mireto.realtimekit.models.RtkMeetingInfo
import com.mireto.realtimekit.participants.RtkParticipants
import com.mireto.realtimekit.participants.RtkParticipantsEventListener
import com.mireto.realtimekit.plugins.RtkPlugins
import com.mireto.realtimekit.plugins.RtkPluginsEventListener
import com.mireto.realtimekit.polls.RtkPolls
import com.mireto.realtimekit.polls.RtkPollsEventListener
import com.mireto.realtimekit.recording.RtkRecording
import com.mireto.realtimekit.recording.RtkRecordingEventListener
import com.mireto.realtimekit.self.RtkSelfEventListener
import com.mireto.realtimekit.self.RtkSelfParticipant
import com.mireto.realtimekit.stage.RtkStage
import com.mireto.realtimekit.stage.RtkStageEventListener
import com.mireto.realtimekit.store.RtkStoreManager
import com.mireto.realtimekit.waitingroom.RtkWaitlistEventListener

/**
 * Public interface for RealtimeKit client operations.
 */
interface IRealtimeKitClient {
    /** Initialize the client with meeting info. */
    fun init(meetingInfo: RtkMeetingInfo, onSuccess: () -> Unit, onFailure: (MeetingError) -> Unit)

    /** Join the room. */
    fun joinRoom(onSuccess: () -> Unit, onFailure: (MeetingError) -> Unit)

    /** Leave the room. */
    fun leaveRoom(onSuccess: () -> Unit, onFailure: (MeetingError) -> Unit)

    /** Release the client. */
    fun release(onSuccess: () -> Unit, onFailure: (MeetingError) -> Unit)

    /** Set UI kit metadata. */
    fun setUiKitInfo(name: String, version: String)

    /** Access the self participant manager. */
    fun getLocalUser(): RtkSelfParticipant

    /** Access the participants manager. */
    fun getParticipants(): RtkParticipants

    /** Access the chat manager. */
    fun getChat(): RtkChat

    /** Access the recording manager. */
    fun getRecording(): RtkRecording

    /** Access the polls manager. */
    fun getPolls(): RtkPolls

    /** Access the meta manager. */
    fun getMeta(): RtkMeta

    /** Access the plugins manager. */
    fun getPlugins(): RtkPlugins

    /** Access the stage manager. */
    fun getStage(): RtkStage

    /** Access the stores manager. */
    fun getStores(): RtkStoreManager

    /** Access the livestream manager. */
    fun getLivestream(): RtkLivestream

    /** Add a meeting room event listener. */
    fun addMeetingRoomEventListener(meetingRoomEventListener: RtkMeetingRoomEventListener)

    /** Remove a meeting room event listener. */
    fun removeMeetingRoomEventListener(meetingRoomEventListener: RtkMeetingRoomEventListener)

    /** Add a self participant event listener. */
    fun addSelfEventListener(selfEventListener: RtkSelfEventListener)

    /** Remove a self participant event listener. */
    fun removeSelfEventListener(selfEventListener: RtkSelfEventListener)

    /** Add a participants event listener. */
    fun addParticipantsEventListener(participantsEventListener: RtkParticipantsEventListener)

    /** Remove a participants event listener. */
    fun removeParticipantsEventListener(participantsEventListener: RtkParticipantsEventListener)

    /** Add a plugins event listener. */
    fun addPluginsEventListener(pluginsEventListener: RtkPluginsEventListener)

    /** Remove a plugins event listener. */
    fun removePluginsEventListener(pluginsEventListener: RtkPluginsEventListener)

    /** Add a livestream event listener. */
    fun addLivestreamEventListener(livestreamEventListener: RtkLivestreamEventListener)

    /** Remove a livestream event listener. */
    fun removeLivestreamEventListener(livestreamEventListener: RtkLivestreamEventListener)

    /** Add a waitlist event listener. */
    fun addWaitlistEventListener(waitlistEventListener: RtkWaitlistEventListener)

    /** Remove a waitlist event listener. */
    fun removeWaitlistEventListener(waitlistEventListener: RtkWaitlistEventListener)

    /** Add a stage event listener. */
    fun addStageEventListener(stageEventListener: RtkStageEventListener)

    /** Remove a stage event listener. */
    fun removeStageEventListener(stageEventListener: RtkStageEventListener)

    /** Add a chat event listener. */
    fun addChatEventListener(chatEventListener: RtkChatEventListener)

    /** Remove a chat event listener. */
    fun removeChatEventListener(chatEventListener: RtkChatEventListener)

    /** Add a recording event listener. */
    fun addRecordingEventListener(recordingEventListener: RtkRecordingEventListener)

    /** Remove a recording event listener. */
    fun removeRecordingEventListener(recordingEventListener: RtkRecordingEventListener)

    /** Add a polls event listener. */
    fun addPollsEventListener(pollsEventListener: RtkPollsEventListener)

    /** Remove a polls event listener. */
    fun removePollsEventListener(pollsEventListener: RtkPollsEventListener)

    /** Add a data update listener. */
    fun addDataUpdateListener(dataUpdateListener: RtkDataUpdateListener)

    /** Remove a data update listener. */
    fun removeDataUpdateListener(dataUpdateListener: RtkDataUpdateListener)
}
