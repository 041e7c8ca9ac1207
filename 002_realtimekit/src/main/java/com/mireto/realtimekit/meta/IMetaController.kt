/*
 * Declares the internal view of one meeting session: connection states, identity and auth fields,
 * meeting metadata, and type flags. Most values are read-only through this interface. Title, room
 * id and design token are writable, while the start time and the participant info are set only
 * through their setter methods.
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
    fun setMeetingStartedTimestamp(timestamp: String)
    val meetingStatedTimestamp: String
    val meetingId: String
    val meetingConfig: MeetingConfig
    val isWebinar: Boolean
    val isGroupCall: Boolean
    fun setParticipantInfo(participantInfo: ParticipantInfo)
    var roomUuid: String
    val meetingType: RtkMeetingType
    var designToken: RtkDesignToken

    fun refreshPeerId(): String

    fun syncTab(id: String, tabType: ActiveTabType)

    fun clear()
}
