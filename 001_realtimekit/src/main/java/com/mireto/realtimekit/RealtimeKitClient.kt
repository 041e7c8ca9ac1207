/*
 * Exposes one meeting session as a facade over a single Controller. Each feature property reads
 * its object from the controller on every access. The lifecycle calls init, joinRoom, leaveRoom
 * and release return at once, queue their work on one dedicated thread, and report results through
 * the callbacks they are given. Listener registration is passed straight to the controller's
 * listener collections. Most of these use main-thread registration, while room, livestream and
 * data-update listeners go through the socket or event controllers.
 */
package com.mireto.realtimekit

import com.mireto.realtimekit.ai.RtkAi
import com.mireto.realtimekit.ai.RtkAiEventListener
import com.mireto.realtimekit.chat.RtkChat
import com.mireto.realtimekit.chat.RtkChatEventListener
import com.mireto.realtimekit.connectedmeetings.RtkConnectedMeetings
import com.mireto.realtimekit.connectedmeetings.RtkConnectedMeetingsEventListener
import com.mireto.realtimekit.controllers.Controller
import com.mireto.realtimekit.errors.MeetingError
import com.mireto.realtimekit.events.RtkDataUpdateListener
import com.mireto.realtimekit.livestream.RtkLivestream
import com.mireto.realtimekit.livestream.RtkLivestreamEventListener
import com.mireto.realtimekit.meta.RtkMeta
import com.mireto.realtimekit.models.RtkMeetingInfo
import com.mireto.realtimekit.observability.LogSeverity
import com.mireto.realtimekit.observability.RtkLogger
import com.mireto.realtimekit.participants.RtkParticipants
import com.mireto.realtimekit.participants.RtkParticipantsEventListener
import com.mireto.realtimekit.platform.IRtkPlatformUtilsProvider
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

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext
import kotlinx.coroutines.withContext

/** See [IRealtimeKitClient] */
class RealtimeKitClient(rtkPlatformUtilsProvider: IRtkPlatformUtilsProvider) : IRealtimeKitClient {

    /**
     * Declared as var and read through getters rather than cached, so every property below returns
     * whatever controller is currently assigned.
     */
    internal var controller = Controller(rtkPlatformUtilsProvider)

    /**
     * Lifecycle bodies are all dispatched onto this one named thread, so they never execute in
     * parallel with each other. They can still interleave wherever a body suspends, for example
     * while waiting on a main-thread callback.
     */
    private val serialScope = CoroutineScope(newSingleThreadContext("RealtimeKitClient"))

    /**
     * Each feature property is a plain pass-through to the matching controller member, so this
     * class holds no meeting state of its own.
     */
    override val localUser: RtkSelfParticipant
        get() = controller.self

    override val participants: RtkParticipants
        get() = controller.participants

    override val chat: RtkChat
        get() = controller.chat

    override val recording: RtkRecording
        get() = controller.recording

    override val polls: RtkPolls
        get() = controller.polls

    override val meta: RtkMeta
        get() = controller.meta

    override val ai: RtkAi
        get() = controller.ai

    override val plugins: RtkPlugins
        get() = controller.plugins

    override val livestream: RtkLivestream
        get() = controller.livestream

    override val stage: RtkStage
        get() = controller.stage

    override val stores: RtkStoreManager
        get() = controller.stores

    override val connectedMeetings: RtkConnectedMeetings
        get() = controller.connectedMeetings

    override fun init(
        meetingInfo: RtkMeetingInfo,
        onSuccess: () -> Unit,
        onFailure: (error: MeetingError) -> Unit,
    ) {
        // Returns at once. The closure object receives the meeting info, this client and both
        // callbacks, and runs as the coroutine body on serialScope.
        serialScope.launch(block = RealtimeKitClientInitClosure(meetingInfo, this, onSuccess, onFailure))
    }

    override fun joinRoom(onSuccess: () -> Unit, onFailure: (error: MeetingError) -> Unit) {
        serialScope.launch {
            try {
                // Success and failure reported by the controller go to the caller's callbacks. The
                // trailing lambda only forwards the MeetingError to onFailure.
                controller.joinRoom(onSuccess) {
                    onFailure(it)
                }
            } catch (e: Exception) {
                // Only reached when controller.joinRoom itself throws. withContext suspends until
                // the failure closure has run on the main thread, so the caller is told before the
                // stack trace and log entry are written.
                withContext(Dispatchers.Main, RealtimeKitClientJoinRoomClosure1x2(onFailure, e))

                e.printStackTrace()
                RtkLogger.error("RealtimeKitMeeting::join_room_error", e)
            }
        }
    }

    override fun leaveRoom(onSuccess: () -> Unit, onFailure: (error: MeetingError) -> Unit) {
        serialScope.launch {
            try {
                // onSuccess is delivered on the main thread only after controller.leaveRoom
                // returns without throwing. Because that withContext call is inside the try, an
                // exception raised while running the success closure also lands in the catch
                // below.
                controller.leaveRoom()
                withContext(Dispatchers.Main, RealtimeKitClientLeaveRoomClosure1x1(onSuccess))
            } catch (e: Exception) {
                // Here the error is logged before the caller is notified, which is the reverse of
                // joinRoom. The launch below is not awaited, so the serial coroutine finishes
                // without waiting for onFailure to run.
                RtkLogger.error("RealtimeKitMeeting::leave_room_error", e)
                // Report the failure on the main thread in a new scope, outside serialScope.
                MainScope().launch(block = RealtimeKitClientLeaveRoomClosure1x2(onFailure, e))
            }
        }
    }

    override fun release(onSuccess: () -> Unit, onFailure: (error: MeetingError) -> Unit) {
        serialScope.launch {
            try {
                // Both callbacks are handed to the controller, which decides how and where they
                // are invoked.
                controller.release(onSuccess, onFailure)
            } catch (e: Exception) {
                // A thrown exception is only logged at this level and does not trigger onFailure
                // here.
                RtkLogger.error("RealtimeKitMeeting::release_error", e)
            }
        }
    }

    override fun setUiKitInfo(name: String, version: String) {
        // RtkLogger is called through its type name, so this information is not tied to this
        // client instance.
        RtkLogger.setUiKitSdkInfo(name, version)
    }

    override fun enableLogging(enabled: Boolean, minSeverity: LogSeverity) {
        RtkLogger.enableLogging(enabled, minSeverity)
    }

    override fun enableLogging(enabled: Boolean) {
        // This overload turns logging on or off with the minimum severity fixed at Debug.
        enableLogging(enabled, LogSeverity.Debug)
    }

    override fun addMeetingRoomEventListener(meetingRoomEventListener: RtkMeetingRoomEventListener) {
        // A room listener is registered in two places, on the socket controller for main-thread
        // delivery and on the event controller. The remove method must undo both registrations, or
        // the listener keeps receiving events from one of them.
        controller.socketController.addMainThreadListener(meetingRoomEventListener)
        controller.eventController.addRoomEventListener(meetingRoomEventListener)
    }

    override fun removeMeetingRoomEventListener(meetingRoomEventListener: RtkMeetingRoomEventListener) {
        controller.socketController.removeMainThreadListener(meetingRoomEventListener)
        controller.eventController.removeRoomEventListener(meetingRoomEventListener)
    }

    /**
     * This and the following listener methods are expression bodies whose results are whatever the
     * controller's registration call returns. Each remove method targets the same collection as
     * its add counterpart.
     */
    override fun addSelfEventListener(selfEventListener: RtkSelfEventListener) =
        controller.selfEventListeners.addMainThreadListener(selfEventListener)

    override fun removeSelfEventListener(selfEventListener: RtkSelfEventListener) =
        controller.selfEventListeners.removeMainThreadListener(selfEventListener)

    override fun addParticipantsEventListener(participantsEventListener: RtkParticipantsEventListener) =
        controller.participantEventListener.addMainThreadListener(participantsEventListener)

    override fun removeParticipantsEventListener(participantsEventListener: RtkParticipantsEventListener) =
        controller.participantEventListener.removeMainThreadListener(participantsEventListener)

    override fun addPluginsEventListener(pluginsEventListener: RtkPluginsEventListener) =
        controller.pluginsEventListener.addMainThreadListener(pluginsEventListener)

    override fun removePluginsEventListener(pluginsEventListener: RtkPluginsEventListener) =
        controller.pluginsEventListener.removeMainThreadListener(pluginsEventListener)

    /**
     * Livestream listeners go to the event controller rather than through addMainThreadListener,
     * so their thread of delivery depends on that controller.
     */
    override fun addLivestreamEventListener(livestreamEventListener: RtkLivestreamEventListener) =
        controller.eventController.addLivestreamEventListener(livestreamEventListener)

    override fun removeLivestreamEventListener(livestreamEventListener: RtkLivestreamEventListener) =
        controller.eventController.removeLivestreamEventListener(livestreamEventListener)

    override fun addWaitlistEventListener(waitlistEventListener: RtkWaitlistEventListener) =
        controller.waitlistEventListener.addMainThreadListener(waitlistEventListener)

    override fun removeWaitlistEventListener(waitlistEventListener: RtkWaitlistEventListener) =
        controller.waitlistEventListener.removeMainThreadListener(waitlistEventListener)

    override fun addStageEventListener(stageEventListener: RtkStageEventListener) =
        controller.stageEventListeners.addMainThreadListener(stageEventListener)

    override fun removeStageEventListener(stageEventListener: RtkStageEventListener) =
        controller.stageEventListeners.removeMainThreadListener(stageEventListener)

    override fun addChatEventListener(chatEventListener: RtkChatEventListener) =
        controller.chatEventListeners.addMainThreadListener(chatEventListener)

    override fun removeChatEventListener(chatEventListener: RtkChatEventListener) =
        controller.chatEventListeners.removeMainThreadListener(chatEventListener)

    override fun addRecordingEventListener(recordingEventListener: RtkRecordingEventListener) =
        controller.recordingEventListeners.addMainThreadListener(recordingEventListener)

    override fun removeRecordingEventListener(recordingEventListener: RtkRecordingEventListener) =
        controller.recordingEventListeners.removeMainThreadListener(recordingEventListener)

    override fun addPollsEventListener(pollsEventListener: RtkPollsEventListener) =
        controller.pollsEventListener.addMainThreadListener(pollsEventListener)

    override fun removePollsEventListener(pollsEventListener: RtkPollsEventListener) =
        controller.pollsEventListener.removeMainThreadListener(pollsEventListener)

    override fun addAiEventListener(aiEventListener: RtkAiEventListener) =
        controller.aiEventListeners.addMainThreadListener(aiEventListener)

    override fun removeAiEventListener(aiEventListener: RtkAiEventListener) =
        controller.aiEventListeners.removeMainThreadListener(aiEventListener)

    /**
     * Data-update listeners also use the event controller instead of a main-thread listener
     * collection.
     */
    override fun addDataUpdateListener(dataUpdateListener: RtkDataUpdateListener) =
        controller.eventController.addDataUpdateListener(dataUpdateListener)

    override fun removeDataUpdateListener(dataUpdateListener: RtkDataUpdateListener) =
        controller.eventController.removeDataUpdateListener(dataUpdateListener)

    /**
     * Connected-meetings listeners follow the same main-thread registration as the self, chat and
     * stage listeners.
     */
    override fun addConnectedMeetingsEventListener(connectedMeetingsEventListener: RtkConnectedMeetingsEventListener) =
        controller.connectedMeetingsEventListeners.addMainThreadListener(connectedMeetingsEventListener)

    override fun removeConnectedMeetingsEventListener(connectedMeetingsEventListener: RtkConnectedMeetingsEventListener) =
        controller.connectedMeetingsEventListeners.removeMainThreadListener(connectedMeetingsEventListener)
}
