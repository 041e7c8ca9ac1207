/*
 * Declares suspending operations that create, update and delete connected meetings and move
 * participants between them, each returning a Result holding either a value or a
 * ConnectedMeetingsError. Implementers also expose the current meetings, an optional parent
 * meeting and an active flag.
 */
package com.mireto.realtimekit.connectedmeetings

import com.mireto.realtimekit.utils.Result

interface IConnectedMeetingsController {
    val parentMeeting: RtkConnectedMeeting?
    val meetings: List<RtkConnectedMeeting>
    val isActive: Boolean

    suspend fun createMeetings(titles: List<String>): Result<List<RtkConnectedMeeting>, ConnectedMeetingsError>
    suspend fun updateMeetings(request: List<UpdateMeetingPayload>): Result<Unit, ConnectedMeetingsError>
    suspend fun deleteMeetings(meetingIds: List<String>): Result<Unit, ConnectedMeetingsError>
    suspend fun moveParticipants(
        sourceMeetingId: String,
        destinationMeetingId: String,
        participantIds: List<String>,
    ): Result<Unit, ConnectedMeetingsError>

    /**
     * Works like moveParticipants, but each entry carries its own preset id, which may be null.
     */
    suspend fun moveParticipantsWithCustomPreset(
        sourceMeetingId: String,
        destinationMeetingId: String,
        participants: List<MoveParticipantPayload>,
    ): Result<Unit, ConnectedMeetingsError>
}
