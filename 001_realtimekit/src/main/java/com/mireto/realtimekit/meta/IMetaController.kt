/*
 * Defines the internal contract for one meeting's session metadata. This covers identity taken
 * from the auth token, meeting details, join flags, connection states and tab syncing. Several
 * members are mutable so other SDK code can set them as joining progresses.
 */
package com.mireto.realtimekit.meta

import com.mireto.realtimekit.models.RtkMeetingState
import com.mireto.realtimekit.models.RtkMeetingType
import com.mireto.realtimekit.network.info.ParticipantInfo
import com.mireto.realtimekit.network.info.RtkDesignToken
import com.mireto.realtimekit.spotlight.ActiveTabType

internal interface IMetaController {
    val meetingState: RtkMeetingState
    val mediaConnectionState: MediaConnectionState
    val socketConnectionState: SocketConnectionState
    val peerId: String
    val userId: String
    val displayName: String
    val authToken: String
    val orgId: String
    var meetingTitle: String
    /**
     * The start time written here is read back through meetingStatedTimestamp below.
     */
    fun setMeetingStartedTimestamp(timestamp: String)
    val meetingStatedTimestamp: String
    val meetingId: String
    var roomJoined: Boolean
    var socketJoined: Boolean
    val isWebinar: Boolean
    val isGroupCall: Boolean
    val meetingConfig: MeetingConfig
    var participantInfo: ParticipantInfo
    var roomUuid: String
    var designToken: RtkDesignToken
    val meetingType: RtkMeetingType
    fun refreshPeerId(): String
    fun syncTab(id: String, tabType: ActiveTabType)
    fun clear()
}
