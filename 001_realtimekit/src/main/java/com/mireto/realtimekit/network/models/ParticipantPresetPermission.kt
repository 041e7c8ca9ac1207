package com.mireto.realtimekit.network.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Permissions configured in a Meeting's Preset. Describes what this Participant can do within a
 * Meeting.
 */
@Serializable
data class ParticipantPresetPermission(
    /** Whether waiting requests can be accepted by the participant. */
    @SerialName("accept_waiting_requests")
    val acceptWaitingRequests: Boolean,

    /** Disable participant audio */
    @SerialName("disable_participant_audio")
    val disableParticipantAudio: Boolean,

    /** Disable participant screen sharing */
    @SerialName("disable_participant_screensharing")
    val disableParticipantScreenSharing: Boolean,

    /** Disable participant video */
    @SerialName("disable_participant_video")
    val disableParticipantVideo: Boolean,

    /** If participant can kick others */
    @SerialName("kick_participant")
    val kickParticipant: Boolean,

    /** If participant can pin others */
    @SerialName("pin_participant")
    val pinParticipant: Boolean,

    /** Whether starting/stopping recording is allowed. */
    @SerialName("can_record")
    val canRecord: Boolean,

    /** Type of the waiting room */
    @SerialName("waiting_room_type")
    val waitingRoomType: String,

    /** Plugin permissions */
    val plugins: ParticipantPluginPreset,

    /** Polls permissions */
    val polls: ParticipantPollPreset,

    /** Media permissions */
    val media: ParticipantMediaPreset,

    /** Chat permissions */
    val chat: ParticipantChatPreset,

    /** If participant is hidden */
    @SerialName("hidden_participant")
    val hiddenParticipant: Boolean,

    /** If participant can view the participant list. */
    @SerialName("show_participant_list")
    val showParticipantList: Boolean,

    /** If participant can edit its own display name. */
    @SerialName("can_edit_display_name")
    val canEditDisplayName: Boolean,

    /** Whether producer requests can be accepted by the participant. */
    @SerialName("can_accept_production_requests")
    val canAcceptProductionRequests: Boolean,

    /** If participant can livestream. */
    @SerialName("can_livestream")
    val canLivestream: Boolean,

    /** Is Participant a Recorder or not. */
    @SerialName("is_recorder")
    val isRecorder: Boolean? = null,

    /** Type of recorder */
    @SerialName("recorder_type")
    val recorderType: String,

    /** Whether the participant can spotlight others. */
    @SerialName("can_spotlight")
    val canSpotlight: Boolean?,

    /** Whether stage is enabled for the participant */
    @SerialName("stage_enabled")
    val stageEnabled: Boolean? = null,

    /** Stage access of the participant */
    @SerialName("stage_access")
    val stageAccess: String? = null,

    /** Whether transcription is enabled */
    @SerialName("transcription_enabled")
    val transcriptionEnabled: Boolean = false,

    @SerialName("connected_meetings")
    val connectedMeetings: ConnectedMeetingsPreset = ConnectedMeetingsPreset(),
) {
    // This empty companion object gives callers a place to attach extension functions and values
    // as ParticipantPresetPermission.Companion members. Removing it would break any such
    // extensions. For decoding, only the fields with defaults may be left out of the payload:
    // isRecorder, stageEnabled, stageAccess, transcriptionEnabled and connectedMeetings. Under the
    // default kotlinx.serialization settings, every other field must be present or decoding fails.
    // That includes canSpotlight, which is nullable but has no default, so it must be sent, even
    // if as null. Adding a new field without a default makes older payloads that lack it fail to
    // decode.
    companion object
}
