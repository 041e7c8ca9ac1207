/*
 * Bundles an optional parent meeting with its list of connected meetings.
 */
package com.mireto.realtimekit.connectedmeetings

data class ConnectedMeetingsDump(
  val parentMeeting: RtkConnectedMeeting?,
  val meetings: List<RtkConnectedMeeting>,
)
