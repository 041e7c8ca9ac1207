/*
 * Decodes a peer entry from an inbound socket payload with kotlinx.serialization and converts it
 * into a remote participant model. Defaults let a payload that lacks most fields still decode, and
 * the display name is read from either "name" or "displayName". The companion converter skips the
 * local user's own entry, copies identity, flags and preset, and then sets audio, video and stage
 * state on the new participant.
 */
package com.mireto.realtimekit.socket.events.payloadmodel.inbound

import com.mireto.realtimekit.ParticipantFlags
import com.mireto.realtimekit.host.IHostController
import com.mireto.realtimekit.participants.ParticipantController
import com.mireto.realtimekit.participants.RtkRemoteParticipant
import com.mireto.realtimekit.self.RtkSelfParticipant
import com.mireto.realtimekit.stage.StageStatus
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Makes the generated copy() share the constructor's internal visibility.
 */
@ConsistentCopyVisibility
@Serializable
data class WebSocketMeetingPeerUser internal constructor(
    val id: String,
    val userId: String,
    @JsonNames("name", "displayName") val name: String? = null,
    val device: Device? = null,
    val picture: String? = null,
    val isHost: Boolean? = null,
    val webinarHiddenParticipant: Boolean = false,
    val flags: MeetingPeerFlags = MeetingPeerFlags(),
    @SerialName("clientSpecificId") val customParticipantId: String? = null,
    var audioMuted: Boolean = false,
    val hiddenParticipant: Boolean = false,
    @SerialName("metadata") val participantMetadata: MeetingPeerMetadata = MeetingPeerMetadata(),
    val stageStatus: WebSocketStageStatus = WebSocketStageStatus.OFF_STAGE,
    val requestToJoinType: WebSocketRequestToJoinType? = null,
    @SerialName("preset") val presetType: String? = null,
    var videoEnabled: Boolean? = null,
    val recorderType: WebSocketRecorderType = WebSocketRecorderType.NONE
) {
    companion object {
        internal fun toRtkRemoteParticipant(meetingPeerUser: WebSocketMeetingPeerUser, self: RtkSelfParticipant, participantController: ParticipantController, hostController: IHostController): RtkRemoteParticipant? {
            // Returns null for the local user's own entry, so only other peers become remote
            // participants.
            if (meetingPeerUser.id == self.id) {
                return null
            }

            // Flags are read from the nested flags object, not from this class's top-level
            // hiddenParticipant and webinarHiddenParticipant fields.
            val flags = ParticipantFlags(
                recorder = meetingPeerUser.flags.recorder,
                hiddenParticipant = meetingPeerUser.flags.hiddenParticipant,
                webinarHiddenParticipant = meetingPeerUser.flags.webinarHiddenParticipant
            )

            // A missing name, custom id or preset name becomes an empty string, and a missing
            // isHost becomes false.
            val remoteParticipant = RtkRemoteParticipant(
                id = meetingPeerUser.id,
                userId = meetingPeerUser.userId,
                name = meetingPeerUser.name.orEmpty(),
                picture = meetingPeerUser.picture,
                isHost = meetingPeerUser.isHost ?: false,
                customParticipantId = meetingPeerUser.customParticipantId.orEmpty(),
                flags = flags,
                presetName = meetingPeerUser.participantMetadata.presetName.orEmpty(),
                selfHostPermissions = self.permissions.host,
                participantController = participantController,
                hostController = hostController
            )

            // audioMuted defaults to false, so a payload without it gives a participant with audio
            // enabled.
            remoteParticipant._audioEnabled = !meetingPeerUser.audioMuted
            // Video state is set only when the payload carries it; a null leaves the participant's
            // default.
            meetingPeerUser.videoEnabled?.apply {
                remoteParticipant._videoEnabled = this
            }
            remoteParticipant._stageStatus = StageStatus.fromWebsocketStageStatus(meetingPeerUser.stageStatus)
            return remoteParticipant
        }
    }
}
