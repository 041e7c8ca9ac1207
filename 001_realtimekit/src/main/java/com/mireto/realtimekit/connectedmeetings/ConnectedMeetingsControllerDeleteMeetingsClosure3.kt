package com.mireto.realtimekit.connectedmeetings

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ConnectedMeetingsControllerDeleteMeetingsClosure3(
    private val meetingIds: List<String>,
    private val meetings: List<RtkConnectedMeeting>,
    private val controller: ConnectedMeetingsController,
    private val parentId: String,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Participants still in a meeting that is being deleted are moved back to the parent meeting,
     * one move request per meeting, all at once.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        for (meeting in meetings) {
            // Meetings not being deleted, and empty meetings, send no request.
            if (meeting.id !in meetingIds || meeting.participants.isEmpty()) continue
            // Each move is launched in the given scope, so invoke does not wait for any request
            // itself and the moves run concurrently.
            scope.launch {
                controller.sendMovePeersBetweenRooms(
                    sourceMeetingId = meeting.id,
                    destinationMeetingId = parentId,
                    participants = meeting.participants.map { MoveParticipantPayload(it.id, null) },
                )
            }
        }
    }
}
