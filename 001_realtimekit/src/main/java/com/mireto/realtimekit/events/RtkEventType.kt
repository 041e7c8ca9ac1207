/*
 * Models meeting, livestream, plugin and connection events as one closed set of values. Events
 * without data are singleton objects, and the rest are classes that hold their data as read-only
 * properties. Because the hierarchy is sealed, a Kotlin when over RtkEventType can cover every
 * subtype without an else branch, so adding a subtype breaks such exhaustive matches until they
 * handle it.
 */
package com.mireto.realtimekit.events

import com.mireto.realtimekit.RealtimeKitClient
import com.mireto.realtimekit.errors.MeetingError
import com.mireto.realtimekit.livestream.LivestreamState
import com.mireto.realtimekit.livestream.RtkLivestreamData
import com.mireto.realtimekit.meta.MediaConnectionUpdate
import com.mireto.realtimekit.meta.SocketConnectionState
import com.mireto.realtimekit.network.info.RtkDesignToken
import com.mireto.realtimekit.network.info.SelfPermissions
import com.mireto.realtimekit.participants.RtkRemoteParticipant
import com.mireto.realtimekit.plugins.RtkPlugin
import com.mireto.realtimekit.self.RtkSelfParticipant
import com.mireto.realtimekit.spotlight.ActiveTab

sealed class RtkEventType {
    /**
     * As an object, this subtype has a single shared instance and carries no data, so handlers
     * match it with is or equality.
     */
    object OnMeetingRoomInitStarted : RtkEventType()

    /**
     * Carries the client with the caller's permissions and plugin list, so a handler can act on
     * the meeting directly.
     */
    class OnMeetingRoomInitCompleted(
        val meeting: RealtimeKitClient,
        val permissions: SelfPermissions,
        val plugins: List<RtkPlugin>
    ) : RtkEventType()

    class OnMeetingRoomInitFailed(val error: MeetingError) : RtkEventType()

    object OnMeetingRoomLeave : RtkEventType()

    object OnMeetingRoomLeaveStarted : RtkEventType()

    object OnMeetingRoomJoinStarted : RtkEventType()

    class OnMeetingRoomJoined(
        val participant: RtkSelfParticipant,
        val meeting: RealtimeKitClient,
        val permissions: SelfPermissions
    ) : RtkEventType()

    object OnMeetingEnded : RtkEventType()

    class OnActiveTabUpdate(
        val activeTab: ActiveTab,
        val meeting: RealtimeKitClient
    ) : RtkEventType()

    class OnMeetingRoomJoinFailed(val error: MeetingError) :
        RtkEventType()

    /**
     * Holds both states, so a handler sees the transition without remembering the previous state.
     */
    class OnLivestreamStateChanged(
        val oldState: LivestreamState,
        val newState: LivestreamState,
        val livestreamData: RtkLivestreamData
    ) : RtkEventType()

    class OnLivestreamError(
        val message: String,
        val livestreamData: RtkLivestreamData
    ) : RtkEventType()

    class OnViewerCountUpdated(val count: Int) : RtkEventType()

    /**
     * The start timestamp stays an unparsed String here.
     */
    class OnMetaUpdate(
        val meetingId: String,
        val meetingTitle: String,
        val meetingStartedTimestamp: String,
        val meetingType: String,
        val designToken: RtkDesignToken
    ) : RtkEventType()

    class OnScreenShareUpdate(val screenShares: List<RtkRemoteParticipant>) :
        RtkEventType()

    class OnPluginsUpdates(val activePlugins: List<RtkPlugin>) : RtkEventType()

    class OnMediaConnectionUpdate(val update: MediaConnectionUpdate) : RtkEventType()

    class OnSocketConnectionUpdate(val newState: SocketConnectionState) : RtkEventType()
}
