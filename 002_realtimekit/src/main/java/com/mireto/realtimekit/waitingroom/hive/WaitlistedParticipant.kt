/*
 * One waitlisted person's ids and display data; picture, custom participant id and preset name may
 * be null.
 */
package com.mireto.realtimekit.waitingroom.hive

internal data class WaitlistedParticipant(
  val peerId: String,
  val userId: String,
  val displayName: String,
  val picture: String?,
  val customParticipantId: String?,
  val presetName: String?
)
