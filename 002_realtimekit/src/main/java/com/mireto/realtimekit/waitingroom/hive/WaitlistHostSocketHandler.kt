/*
 * Host-side waitlist contract: hostEvents streams waitlist updates and joins, while suspend calls
 * fetch the current waitlist and admit or refuse users.
 */
package com.mireto.realtimekit.waitingroom.hive

import com.mireto.realtimekit.utils.Result
import kotlinx.coroutines.flow.Flow

internal interface WaitlistHostSocketHandler {

  val hostEvents: Flow<WaitlistHostEvent>

  suspend fun getWaitlistedParticipants(): List<WaitlistedParticipant>

  /**
   * Takes a list of user ids so several users can be handled in one call; failure is returned as a
   * Result carrying an Exception.
   */
  suspend fun acceptWaitlistedParticipant(
    waitlistedUserIds: List<String>
  ): Result<Unit, Exception>

  suspend fun rejectWaitlistedParticipant(
    waitlistedUserIds: List<String>
  ): Result<Unit, Exception>
}
