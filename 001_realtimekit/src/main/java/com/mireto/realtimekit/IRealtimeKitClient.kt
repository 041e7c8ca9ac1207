/*
 * Declares the meeting client's public surface: lifecycle calls that answer through an
 * onSuccess/onFailure callback pair instead of return values, read-only accessors for each meeting
 * feature area, and add/remove listener pairs for each event category. Only init takes meeting
 * details; joinRoom, leaveRoom and release take none, so they act on the meeting that init set up.
 * Logging and UI-kit identification are plain setters with no callback.
 */
package com.mireto.realtimekit

import com.mireto.realtimekit.ai.RtkAi
import com.mireto.realtimekit.ai.RtkAiEventListener
import com.mireto.realtimekit.chat.RtkChat
import com.mireto.realtimekit.chat.RtkChatEventListener
import com.mireto.realtimekit.connectedmeetings.RtkConnectedMeetings
import com.mireto.realtimekit.connectedmeetings.RtkConnectedMeetingsEventListener
import com.mireto.realtimekit.errors.MeetingError
import com.mireto.realtimekit.events.RtkDataUpdateListener
import com.mireto.realtimekit.livestream.RtkLivestream
import com.mireto.realtimekit.livestream.RtkLivestreamEventListener
import com.mireto.realtimekit.meta.RtkMeta
import com.mireto.realtimekit.models.RtkMeetingInfo
import com.mireto.realtimekit.observability.LogSeverity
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

interface IRealtimeKitClient {
  /**
   * In the shown implementation, a base domain containing "dyte.io" fails with InvalidBaseUrl
   * before the controller runs, and any exception thrown during setup is logged and reported as
   * MeetingInitFailed on the main scope; success is left to the controller to report.
   */
  fun init(
    meetingInfo: RtkMeetingInfo,
    onSuccess: () -> Unit,
    onFailure: (MeetingError) -> Unit,
  )

  /**
   * A join failure reaches onFailure as JoinRoomFailed carrying the caught exception's message,
   * which may be null.
   */
  fun joinRoom(
    onSuccess: () -> Unit,
    onFailure: (MeetingError) -> Unit,
  )

  /**
   * A leave failure is reported as the generic UnknownError with the exception's message, not as a
   * leave-specific error, so callers cannot tell it apart by type alone.
   */
  fun leaveRoom(
    onSuccess: () -> Unit,
    onFailure: (MeetingError) -> Unit,
  )

  fun release(
    onSuccess: () -> Unit,
    onFailure: (MeetingError) -> Unit,
  )

  /**
   * Records the name and version of the UI layer built on this client; it returns nothing and
   * takes no callbacks.
   */
  fun setUiKitInfo(
    name: String,
    version: String,
  )

  /**
   * Controls whether client-side logging is active.
   */
  fun enableLogging(enabled: Boolean)

  /**
   * Controls whether client-side logging is active and sets the minimum severity.
   */
  fun enableLogging(
    enabled: Boolean,
    minSeverity: LogSeverity,
  )

  // Component Getters
  val localUser: RtkSelfParticipant

  /**
   * Feature accessors are non-null vals; each exposes one area of the meeting, and that area's
   * events arrive through the matching listener registration below.
   */
  val participants: RtkParticipants

  val chat: RtkChat

  val recording: RtkRecording

  val polls: RtkPolls

  val meta: RtkMeta

  val ai: RtkAi

  val plugins: RtkPlugins

  val stage: RtkStage

  val stores: RtkStoreManager

  val connectedMeetings: RtkConnectedMeetings

  val livestream: RtkLivestream

  // Meeting Room Event
  fun addMeetingRoomEventListener(
    meetingRoomEventListener: RtkMeetingRoomEventListener,
  )

  /**
   * Each remove function mirrors its add counterpart; pass the same listener object that was
   * registered.
   */
  fun removeMeetingRoomEventListener(
    meetingRoomEventListener: RtkMeetingRoomEventListener,
  )

  // Self Event Functions
  fun addSelfEventListener(selfEventListener: RtkSelfEventListener)

  fun removeSelfEventListener(selfEventListener: RtkSelfEventListener)

  // Participants Event Functions
  fun addParticipantsEventListener(
    participantsEventListener: RtkParticipantsEventListener,
  )

  fun removeParticipantsEventListener(
    participantsEventListener: RtkParticipantsEventListener,
  )

  // Plugins Event Functions
  fun addPluginsEventListener(pluginsEventListener: RtkPluginsEventListener)

  fun removePluginsEventListener(
    pluginsEventListener: RtkPluginsEventListener,
  )

  // Livestream
  fun addLivestreamEventListener(
    livestreamEventListener: RtkLivestreamEventListener,
  )

  fun removeLivestreamEventListener(
    livestreamEventListener: RtkLivestreamEventListener,
  )

  // Waitlist Event
  fun addWaitlistEventListener(
    waitlistEventListener: RtkWaitlistEventListener,
  )

  fun removeWaitlistEventListener(
    waitlistEventListener: RtkWaitlistEventListener,
  )

  // Stage Event
  fun addStageEventListener(
    stageEventListener: RtkStageEventListener,
  )

  fun removeStageEventListener(
    stageEventListener: RtkStageEventListener,
  )

  // Chat Event
  fun addChatEventListener(chatEventListener: RtkChatEventListener)

  fun removeChatEventListener(chatEventListener: RtkChatEventListener)

  // Recording Event
  fun addRecordingEventListener(
    recordingEventListener: RtkRecordingEventListener,
  )

  fun removeRecordingEventListener(
    recordingEventListener: RtkRecordingEventListener,
  )

  // Polls Event
  fun addPollsEventListener(pollsEventListener: RtkPollsEventListener)

  fun removePollsEventListener(pollsEventListener: RtkPollsEventListener)

  // AI Event
  fun addAiEventListener(aiEventListener: RtkAiEventListener)

  fun removeAiEventListener(aiEventListener: RtkAiEventListener)

  // Data Update Event
  fun addDataUpdateListener(dataUpdateListener: RtkDataUpdateListener)

  /**
   * Data update, meeting room and waitlist listeners have no matching feature accessor, unlike
   * most categories here.
   */
  fun removeDataUpdateListener(dataUpdateListener: RtkDataUpdateListener)

  // Connected Meetings Event
  fun addConnectedMeetingsEventListener(connectedMeetingsEventListener: RtkConnectedMeetingsEventListener)

  fun removeConnectedMeetingsEventListener(connectedMeetingsEventListener: RtkConnectedMeetingsEventListener)
}
