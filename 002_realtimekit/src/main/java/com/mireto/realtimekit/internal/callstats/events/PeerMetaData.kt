/*
 * Holds one peer's identity, room, role, permissions, device and SDK details as a serializable
 * record.
 */
package com.mireto.realtimekit.internal.callstats.events

import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

@Serializable
internal data class PeerMetaData(
  val metaData: Map<String, @Contextual Any?>,
  var deviceInfo: DeviceInfo,
  var meetingEnv: String?,
  val peerId: String,
  val userId: String,
  val roomUUID: String,
  val permissions: Map<String, @Contextual Any?>,
  val participantRole: String?,
  val roomViewType: String,
  val sdkName: String,
  val sdkVersion: String,
) {
  companion object
}
