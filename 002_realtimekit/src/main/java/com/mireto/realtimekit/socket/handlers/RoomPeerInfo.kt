package com.mireto.realtimekit.socket.handlers

import com.mireto.realtimekit.stage.StageStatus

// RoomPeerInfo represents metadata about a peer in the meeting room
data class RoomPeerInfo(
  val peerId: String,
  val userId: String,
  val displayName: String,
  val stageStatus: StageStatus?,
  val customParticipantId: String?,
  val presetId: String?,
  val presetName: String?,
  val displayPictureUrl: String?,
  val waitlisted: Boolean,
  val flags: PeerFlags?
) {
  // PeerFlags holds the recorder type and whether the peer is hidden
  data class PeerFlags(
    val recorderType: String,
    val hiddenParticipant: Boolean
  )
}
