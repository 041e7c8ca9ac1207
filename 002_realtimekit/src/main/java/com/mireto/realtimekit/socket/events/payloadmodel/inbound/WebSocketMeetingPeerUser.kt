package com.mireto.realtimekit.socket.events.payloadmodel.inbound

import com.mireto.realtimekit.ParticipantFlags
import com.mireto.realtimekit.host.IHostController
import com.mireto.realtimekit.participants.ParticipantController
import com.mireto.realtimekit.participants.RtkRemoteParticipant
import com.mireto.realtimekit.self.RtkSelfParticipant
import com.mireto.realtimekit.socket.events.payloadmodel.BasePayloadModel
import com.mireto.realtimekit.stage.StageStatus
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * @property id Peer ID
 * @property userId UserId used to create the participant
 * @property name Display name of the participant
 * @property customParticipantId Custom participant id, useful for client side user management
 * @property audioMuted Tells if the participant has muted audio
 * @property hiddenParticipant Tells if the participant is hidden to other participants
 * @property participantMetadata Metadata of the participant, including the preset name
 * @property presetType participant's preset type
 * @property stageStatus participant's stage status when they join
 * @property recorderType participant's recorder type
 */
@ConsistentCopyVisibility
@Serializable
data class WebSocketMeetingPeerUser internal constructor(
    @SerialName("id") val id: String,
    @SerialName("userId") val userId: String,
    @JsonNames("name", "displayName") val name: String? = null,
    @SerialName("device") val device: Device? = null,
    @SerialName("picture") val picture: String? = null,
    @SerialName("isHost") val isHost: Boolean? = null,
    @SerialName("webinarHiddenParticipant") val webinarHiddenParticipant: Boolean = false,
    @SerialName("flags") val flags: MeetingPeerFlags = MeetingPeerFlags(),
    @SerialName("clientSpecificId") val customParticipantId: String? = null,
    @SerialName("audioMuted") var audioMuted: Boolean = false,
    @SerialName("hiddenParticipant") val hiddenParticipant: Boolean = false,
    @SerialName("metadata") val participantMetadata: MeetingPeerMetadata = MeetingPeerMetadata(),
    val stageStatus: WebSocketStageStatus = WebSocketStageStatus.OFF_STAGE,
    val requestToJoinType: WebSocketRequestToJoinType? = null,
    @SerialName("preset") val presetType: String? = null,
    var videoEnabled: Boolean? = null,
    val recorderType: WebSocketRecorderType = WebSocketRecorderType.NONE,
) : BasePayloadModel() {

    /**
     * Declared as an extension inside the companion, so callers must import it from the companion
     * to call it on a payload.
     */
    companion object {

        /**
         * Convert this meeting peer user to an [RtkRemoteParticipant].
         *
         * @param self The self participant.
         * @param participantController The participant controller.
         * @param hostController The host controller.
         * @return The remote participant or null if this meeting peer user represents self.
         */
        internal fun WebSocketMeetingPeerUser.toRtkRemoteParticipant(
            self: RtkSelfParticipant,
            participantController: ParticipantController,
            hostController: IHostController,
        ): RtkRemoteParticipant? {
            // If this meeting peer represents self, return null
            if (id == self.id) {
                // The server also lists the local peer among meeting peers; matching on peer id
                // rather than userId keeps another session of the same user as a remote
                // participant.
                return null
            }

            // Flags come only from the nested flags object; the top-level hiddenParticipant and
            // webinarHiddenParticipant fields are not read here.
            val participantFlags = ParticipantFlags(
                recorder = flags.recorder,
                hidden = flags.hiddenParticipant,
                webinarHidden = flags.webinarHiddenParticipant,
            )

            // Absent name, custom id and preset name become empty strings, and an absent isHost
            // becomes false, so the participant never holds null for these. Host viewing rights
            // come from self's permissions, not from this peer.
            return RtkRemoteParticipant(
                id = id,
                userId = userId,
                customParticipantId = customParticipantId.orEmpty(),
                name = name.orEmpty(),
                presetName = participantMetadata.presetName.orEmpty(),
                picture = picture,
                flags = participantFlags,
                isSelfHost = isHost ?: false,
                isHostViewer = self.permissions.host,
                participantController = participantController,
                hostController = hostController,
            ).apply {
                // The payload reports mute, while the participant tracks enabled, so the flag is
                // inverted: audioMuted false gives audio enabled.
                _audioEnabled = audioMuted.not()
                // Null means the payload carried no video state, so the participant keeps whatever
                // default it was constructed with rather than being forced off.
                videoEnabled?.let {
                    _videoEnabled = it
                }
                // Stage status is set on every conversion, falling back to the OFF_STAGE default
                // when the payload omits it.
                _stageStatus = StageStatus.fromWebsocketStageStatus(stageStatus)
            }
        }
    }
}
