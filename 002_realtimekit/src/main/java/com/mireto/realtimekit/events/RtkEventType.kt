/*
 * Defines the closed set of events for the meeting lifecycle, livestream, screen share, plugins
 * and connections. Payload-free signals are singleton objects, while events that need data are
 * classes holding only the values a handler needs for that change.
 */
package com.mireto.realtimekit.events

import com.mireto.realtimekit.RealtimeKitClient
import com.mireto.realtimekit.errors.MeetingError
import com.mireto.realtimekit.livestream.LivestreamState
import com.mireto.realtimekit.meta.MediaConnectionUpdate
import com.mireto.realtimekit.meta.SocketConnectionState
import com.mireto.realtimekit.participants.RtkRemoteParticipant
import com.mireto.realtimekit.plugins.RtkPlugin
import com.mireto.realtimekit.self.RtkSelfParticipant
import com.mireto.realtimekit.spotlight.ActiveTab

/**
 * Because the class is sealed, a `when` expression over these types can be exhaustive, so adding a
 * subtype makes every such expression handle it.
 */
internal sealed class RtkEventType {
  object OnMeetingRoomInitStarted : RtkEventType()

  class OnMeetingRoomInitCompleted(
      val meeting: RealtimeKitClient,
  ) : RtkEventType()

  class OnMeetingRoomInitFailed(
      val error: MeetingError,
  ) : RtkEventType()

  object OnMeetingRoomLeave : RtkEventType()

  object OnMeetingRoomLeaveStarted : RtkEventType()

  object OnMeetingRoomJoinStarted : RtkEventType()

  class OnMeetingRoomJoined(
      val participant: RtkSelfParticipant,
      val meeting: RealtimeKitClient,
  ) : RtkEventType()

  object OnMeetingEnded : RtkEventType()

  /**
   * Pairs the new tab with the client so a handler receives both together.
   */
  class OnActiveTabUpdate(
      val activeTab: ActiveTab,
      val meeting: RealtimeKitClient,
  ) : RtkEventType()

  class OnMeetingRoomJoinFailed(
      val error: MeetingError,
  ) : RtkEventType()

  /**
   * Carries both states so a handler can react to the specific transition, not only the end state.
   */
  class OnLivestreamStateChanged(
      val oldState: LivestreamState,
      val newState: LivestreamState,
  ) : RtkEventType()

  class OnLivestreamError(
      val message: String,
  ) : RtkEventType()

  class OnViewerCountUpdated(
      val count: Int,
  ) : RtkEventType()

  object OnMetaUpdate : RtkEventType()

  class OnScreenShareUpdate(
      val screenShares: List<RtkRemoteParticipant>,
  ) : RtkEventType()

  class OnPluginsUpdates(
      val activePlugins: List<RtkPlugin>,
  ) : RtkEventType()

  class OnMediaConnectionUpdate(
      val update: MediaConnectionUpdate,
  ) : RtkEventType()

  /**
   * Only the new state is given, unlike the livestream change event, which also supplies the old
   * one.
   */
  class OnSocketConnectionUpdate(
      val newState: SocketConnectionState,
  ) : RtkEventType()
}
