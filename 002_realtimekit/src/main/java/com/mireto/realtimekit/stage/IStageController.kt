/*
 * Contract for stage control: event setup, pending access requests, requesting or cancelling
 * access, joining and leaving, and acting on other users.
 */
package com.mireto.realtimekit.stage

import com.mireto.realtimekit.participants.RtkRemoteParticipant

internal interface IStageController {
    fun setupEvents()
    val accessRequests: List<RtkRemoteParticipant>
    suspend fun requestAccess()
    suspend fun cancelRequestAccess()
    suspend fun join()
    suspend fun leave()

    /**
     * These take lists of user IDs, so one call can act on several participants.
     */
    suspend fun kick(userIds: List<String>)
    suspend fun grantAccess(userIds: List<String>)
    suspend fun denyAccess(userIds: List<String>)
}
