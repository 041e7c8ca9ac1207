package com.mireto.realtimekit.network.info

import com.mireto.realtimekit.network.models.ParticipantPreset

/**
 * Represents the host permissions granted to a user.
 *
 * @property canKickParticipant true if the user is allowed to kick other participants
 * @property canMuteAudio true if the user is allowed to mute other participants' audio
 * @property canMuteVideo true if the user is allowed to mute other participants' video
 * @property canPinParticipant true if the user is allowed to pin other participants
 * @property canTriggerRecording true if the user is allowed to trigger recording
 * @property canAcceptRequests true if the user is allowed to accept requests from other participants
 * @property canAcceptStageRequests true if the user is allowed to accept stage requests from other participants
 */
data class HostPermissions(
  val canKickParticipant :Boolean,
  val canMuteAudio :Boolean,
  val canMuteVideo :Boolean,
  val canPinParticipant :Boolean,
  val canTriggerRecording :Boolean,
  val canAcceptRequests :Boolean,
  val canAcceptStageRequests :Boolean
) {

  /**
   * @suppress
   */
  fun toMap () :MutableMap<String, Any> = hashMapOf(
    "canMuteAudio" to canMuteAudio,
    "canMuteVideo" to canMuteVideo,
    "canKickParticipant" to canKickParticipant,
    "canPinParticipant" to canPinParticipant,
    "canTriggerRecording" to canTriggerRecording,
    "canAcceptRequests" to canAcceptRequests,
    "canAcceptStageRequests" to canAcceptStageRequests
  )

  companion object {
    // The preset names differ from the property names. disableParticipantAudio and
    // disableParticipantVideo become canMuteAudio and canMuteVideo, acceptWaitingRequests becomes
    // canAcceptRequests, and canAcceptProductionRequests becomes canAcceptStageRequests.
    internal fun fromPreset (participantPreset :ParticipantPreset) :HostPermissions {
      val disableParticipantAudio = participantPreset.permissions.disableParticipantAudio
      val disableParticipantVideo = participantPreset.permissions.disableParticipantVideo
      val kickParticipant = participantPreset.permissions.kickParticipant
      val pinParticipant = participantPreset.permissions.pinParticipant
      val canRecord = participantPreset.permissions.canRecord
      val acceptWaitingRequests = participantPreset.permissions.acceptWaitingRequests
      val canAcceptProductionRequests = participantPreset.permissions.canAcceptProductionRequests

      // All arguments are Booleans passed by position, so swapping two still compiles. The order
      // must match the constructor: kick, mute audio, mute video, pin, record, accept requests,
      // accept stage requests.
      return HostPermissions(
        kickParticipant,
        disableParticipantAudio,
        disableParticipantVideo,
        pinParticipant,
        canRecord,
        acceptWaitingRequests,
        canAcceptProductionRequests
      )
    }
  }
}
