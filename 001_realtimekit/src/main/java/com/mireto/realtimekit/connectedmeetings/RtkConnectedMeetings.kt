package com.mireto.realtimekit.connectedmeetings

import com.mireto.realtimekit.events.PublicAPIEmitter
import com.mireto.realtimekit.observability.RtkLogger
import com.mireto.realtimekit.utils.Result
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Manages connected meetings associated with the current meeting, allowing querying and navigation
 * between them. This controller provides access to parent-child meeting relationships and allows
 * you to discover and interact with meetings that are connected to the current session.
 * @property controller Internal controller backing the connected meetings operations
 */
class RtkConnectedMeetings internal constructor(
    internal val controller: ConnectedMeetingsController,
    private val serialScope: CoroutineScope,
) : PublicAPIEmitter<RtkConnectedMeetingsEventListener>() {

    /**
     * Listener registration is forwarded to the same controller instance that backs every
     * operation, so events and results come from one source.
     */
    override val emitterSuperClass: ConnectedMeetingsController = controller

    /**
     * The current list of connected meetings.
     * @return A list of RtkConnectedMeeting objects currently available
     */
    val meetings: List<RtkConnectedMeeting>
        get() = controller.meetings

    /**
     * The parent meeting this meeting is connected to. If no parent meeting exists, this will be null.
     * @return The parent meeting, or null if no parent exists
     */
    val parentMeeting: RtkConnectedMeeting?
        get() = controller.parentMeeting

    /**
     * Checks whether connected meetings are active for the current meeting.
     * @return True if connected meetings are active, false otherwise
     */
    fun isActive(): Boolean {
        // This reads controller state directly on the calling thread, not through serialScope, so
        // it may not yet reflect a queued operation.
        return controller.isActive
    }

    /**
     * Fetches the latest connected meetings state from the server.
     */
    fun getConnectedMeetings(
        onResult: (Result<ConnectedMeetingsDump, ConnectedMeetingsError>) -> Unit
    ) {
        RtkLogger.info("RtkConnectedMeetings::getConnectedMeetings")
        // All work goes through serialScope, so calls made from this object run one after another
        // rather than racing on the controller's shared state.
        serialScope.launch {
            val result: Result<ConnectedMeetingsDump, ConnectedMeetingsError> = try {
                // Only this method catches exceptions itself; the other operations take a ready
                // Result from the controller. The dump is built from controller state after the
                // request returns, so a failure never yields a half-read parent or child list.
                controller.requestConnectedRoomsDump()
                RtkLogger.info("RtkConnectedMeetings::getConnectedMeetings - dump fetched")
                // Parent and children are read in the same coroutine right after the request, so
                // no other serialScope job can change them in between.
                Result.Success(
                    ConnectedMeetingsDump(
                        parentMeeting = controller.parentMeeting,
                        meetings = controller.meetings,
                    )
                )
            } catch (error: Exception) {
                // The exception is logged here, but only its message reaches the caller.
                RtkLogger.error("RtkConnectedMeetings::getConnectedMeetings - failed", error)
                // A null exception message falls back to a fixed text, so the failure reason is
                // never null.
                Result.Failure(
                    ConnectedMeetingsError.OperationFailed(
                        errorMessage = error.message ?: "Failed to fetch connected meetings"
                    )
                )
            }
            // The callback always runs on the main dispatcher, whether the fetch succeeded or
            // failed, so callers may touch UI from it.
            withContext(
                Dispatchers.Main,
                RtkConnectedMeetingsGetConnectedMeetingsClosure1x1(onResult, result)
            )
        }
    }

    /**
     * Creates meetings with the provided titles. The onResult callback receives either the
     * created connected meetings or an error.
     * @param titles List of titles for the meetings to be created
     * @param onResult Callback to notify the result of the creation
     */
    fun createMeetings(
        titles: List<String>,
        onResult: (Result<List<RtkConnectedMeeting>, ConnectedMeetingsError>) -> Unit
    ) {
        // createMeetings has no try/catch, so an exception thrown by the controller escapes this
        // coroutine and onResult is not called.
        serialScope.launch {
            val result = controller.createMeetings(titles)
            // Switching to the main dispatcher happens only after the controller call finishes, so
            // the callback sees the final result.
            withContext(
                Dispatchers.Main,
                RtkConnectedMeetingsCreateMeetingsClosure1x1(onResult, result)
            )
        }
    }

    /**
     * Updates meetings with the provided payloads. If errors occur, the callback receives a
     * ConnectedMeetingsError object containing error details.
     * @param request List containing meeting IDs and their updated titles
     * @param onResult Callback to notify error status
     */
    private fun updateMeetings(
        request: List<UpdateMeetingPayload>,
        onResult: (ConnectedMeetingsError?) -> Unit
    ) {
        // This method is private, so updates are reachable only from inside this class.
        serialScope.launch {
            // A null result from the update means success; the caller gets the error object only
            // when one occurred.
            val result = controller.updateMeetings(request)
            withContext(
                Dispatchers.Main,
                RtkConnectedMeetingsUpdateMeetingsClosure1x1(result, onResult)
            )
        }
    }

    /**
     * Deletes multiple meetings identified by their IDs. If errors occur, the callback receives a
     * ConnectedMeetingsError object containing error details.
     * @param meetingIds List of meeting IDs to be deleted
     * @param onResult Callback to notify error status
     */
    fun deleteMeetings(
        meetingIds: List<String>,
        onResult: (ConnectedMeetingsError?) -> Unit
    ) {
        serialScope.launch {
            // The whole ID list goes to the controller in one call; partial failures are reported
            // only through the single error value.
            val result = controller.deleteMeetings(meetingIds)
            withContext(
                Dispatchers.Main,
                RtkConnectedMeetingsDeleteMeetingsClosure1x1(result, onResult)
            )
        }
    }

    /**
     * Moves participants from a source meeting to another destination meeting.
     * If an error occurs during the move operation, the callback receives a ConnectedMeetingsError
     * describing the failure.
     * @param sourceMeetingId Required ID of the meeting where participants are currently located
     * @param destinationMeetingId Required ID of the meeting where participants should be moved to
     * @param participantIds Required list of participant IDs to be moved
     * @param onResult Callback to notify the status of the operation
     */
    fun moveParticipants(
        sourceMeetingId: String,
        destinationMeetingId: String,
        participantIds: List<String>,
        onResult: (ConnectedMeetingsError?) -> Unit
    ) {
        serialScope.launch {
            // Participants are identified by ID alone here; moveParticipantsWithCustomPreset
            // carries a preset per participant instead.
            val result =
                controller.moveParticipants(sourceMeetingId, destinationMeetingId, participantIds)
            withContext(
                Dispatchers.Main,
                RtkConnectedMeetingsMoveParticipantsClosure1x1(result, onResult)
            )
        }
    }

    /**
     * Moves participants from a source meeting to a destination meeting with custom presets.
     * @param sourceMeetingId Source meeting ID
     * @param destinationMeetingId Destination meeting ID
     * @param participants List of participants with their presets
     * @param onResult Callback to notify the status of the operation
     */
    fun moveParticipantsWithCustomPreset(
        sourceMeetingId: String,
        destinationMeetingId: String,
        participants: List<MoveParticipantPayload>,
        onResult: (ConnectedMeetingsError?) -> Unit
    ) {
        serialScope.launch {
            val result = controller.moveParticipantsWithCustomPreset(
                sourceMeetingId = sourceMeetingId,
                destinationMeetingId = destinationMeetingId,
                participants = participants
            )
            withContext(
                Dispatchers.Main,
                RtkConnectedMeetingsMoveParticipantsWithCustomPresetClosure1x1(result, onResult)
            )
        }
    }
}
