/*
 * Declares the host-side waiting-room operations: a readable list of waitlisted remote
 * participants, a suspend prefetch, and suspend accept or reject for one participant or for all.
 */
package com.mireto.realtimekit.waitingroom

import com.mireto.realtimekit.participants.RtkRemoteParticipant

internal interface IWaitlistController {

  val waitlistedParticipants: List<RtkRemoteParticipant>

  suspend fun prefetchWaitlistIfHost()

  suspend fun acceptAllWaitingRequests()

  suspend fun rejectAllWaitingRequests()

  suspend fun acceptWaitlistedRequest(realtimeKitRemoteParticipant: RtkRemoteParticipant)

  suspend fun rejectWaitlistedRequest(realtimeKitRemoteParticipant: RtkRemoteParticipant)
}
