/*
 * Holds stage state as three sets of peer IDs: on stage, approved and requesting.
 */
package com.mireto.realtimekit.socket.handlers

data class RoomStageState(
  val onStagePeerIds: Set<String>,
  val approvedStagePeerIds: Set<String>,
  val requestStagePeerIds: Set<String>
)
