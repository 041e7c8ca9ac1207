package com.mireto.realtimekit.stage

import com.mireto.realtimekit.events.EventEmitter
import com.mireto.realtimekit.events.PublicAPIEmitter
import com.mireto.realtimekit.media.MediaPermission
import com.mireto.realtimekit.models.RtkMeetingType
import com.mireto.realtimekit.observability.RtkLogger
import com.mireto.realtimekit.participants.RtkRemoteParticipant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Manages RealtimeKit stage functionality including access requests and stage operations.
 *
 * The `RtkStage` class provides high-level APIs for participants to request access
 * to the stage, allowing them to publish audio and video streams, and for hosts to
 * manage those requests and the participants on stage.
 *
 * This class works with the following stage states:
 * - [StageStatus.REQUESTED_TO_JOIN_STAGE]: User has requested permission to join the stage
 * - [StageStatus.ACCEPTED_TO_JOIN_STAGE]: User has been accepted to join the stage by the host
 * - [StageStatus.ON_STAGE]: User is actively publishing media on the stage
 *
 * ## Usage Example
 *
 * ```kotlin
 * // Check stage status and available actions
 * when (meeting.stage.stageStatus) {
 *     StageStatus.ACCEPTED_TO_JOIN_STAGE -> {
 *         // Join the stage (start publishing media)
 *         val joinError = meeting.stage.join()
 *         if (joinError != null) {
 *             // Handle join error
 *         }
 *     }
 *     else -> {
 *         // Request access to join stage
 *         val error = meeting.stage.requestAccess()
 *         if (error == null) {
 *             // Request submitted successfully
 *         } else {
 *             // Handle error
 *         }
 *     }
 * }
 *
 * // Listen to stage status changes
 * meeting.stage.addEventListener(object : RtkStageEventListener {
 *     override fun onStageStatusUpdated(oldStatus: StageStatus, newStatus: StageStatus) {
 *         // Handle self participant stage status change
 *     }
 *
 *     override fun onNewStageAccessRequest(participant: RtkRemoteParticipant) {
 *         // Host receives new access request
 *     }
 * })
 *
 * // Handle access requests (for hosts with appropriate permissions)
 * val requests = meeting.stage.accessRequests
 * if (requests.isNotEmpty()) {
 *     // Grant access to specific participants
 *     val userIdsToGrant = requests.map { it.userId }
 *     val error = meeting.stage.grantAccess(userIdsToGrant)
 * }
 *
 * ```
 *
 * @see RtkStageEventListener for stage-related events
 * @see StageStatus for the different stage states
 * @see StageError for error handling
 */
class RtkStage internal constructor(
    private val meetingType: RtkMeetingType,
    private val stageController: BaseStageController,
    private val serialScope: CoroutineScope
) : PublicAPIEmitter<RtkStageEventListener>() {
    override val emitterSuperClass: EventEmitter<RtkStageEventListener>
        // Listener registration on this public class is delegated to the stage controller, so the
        // controller must itself be an EventEmitter of RtkStageEventListener or this cast fails at
        // runtime.
        get() = stageController as EventEmitter<RtkStageEventListener>

    /**
     * Currently pending access requests from participants wanting to join the stage.
     *
     * This list contains all participants who have requested access to join the stage
     * and are awaiting approval from a host.
     */
    val accessRequests: List<RtkRemoteParticipant>
        get() = stageController.accessRequests

    /**
     * The current stage status of the self participant.
     *
     * Indicates what stage state the self participant is currently in.
     *
     * Listen stage status changes by implementing [RtkStageEventListener.onStageStatusUpdated].
     */
    val stageStatus: StageStatus
        get() = stageController.stageStatus

    /**
     * All participants who are currently watching the stage without publishing media.
     *
     * Listen for viewer changes by implementing [RtkStageEventListener.onPeerStageStatusUpdated].
     */
    val viewers: List<RtkRemoteParticipant>
        get() = stageController.viewers

    /**
     * Permissions are read fresh from the controller on each call, so changes to the self preset
     * during the meeting take effect on the next action.
     */
    private fun isSelfAHost(): Boolean {
        return stageController.selfPermissions.host.canAcceptStageRequests
    }

    private fun isStageEnabled(): Boolean {
        return stageController.selfPermissions.miscellaneous.stageEnabled
    }

    /**
     * A getter rather than a stored value, so the check always reflects the current permissions.
     */
    private val selfStageAccess: MediaPermission
        get() {
            return stageController.selfPermissions.miscellaneous.stageAccess
        }

    /**
     * Requests permission to join the stage.
     *
     * This method submits a request to join the stage, allowing the participant
     * to begin publishing media if approved by a host.
     *
     * - **Invalid from status:** [ACCEPTED_TO_JOIN_STAGE][StageStatus.ACCEPTED_TO_JOIN_STAGE], [ON_STAGE][StageStatus.ON_STAGE]
     *
     * - **No-op from status:** [REQUESTED_TO_JOIN_STAGE][StageStatus.REQUESTED_TO_JOIN_STAGE]
     *
     * ## Usage examples
     *
     * ``` kotlin
     * val error: StageError? = meeting.stage.requestAccess()
     * if (error == null) {
     *     // Request submitted
     * } else {
     *     // Handle error
     * }
     *
     * meeting.stage.addEventListener(object : RtkStageEventListener {
     *     override fun onStageStatusUpdated(oldStatus: StageStatus, newStatus: StageStatus) {
     *         if (newStatus == StageStatus.REQUESTED_TO_JOIN_STAGE) {
     *             // Show loading spinner: request has entered queue
     *         }
     *     }
     * })
     *  ```
     *
     * @return [StageError] if the request fails, null if successful
     * @see StageStatus.REQUESTED_TO_JOIN_STAGE
     * @see cancelRequestAccess
     */
    fun requestAccess(): StageError? {
        // Checks are ordered so that a disabled stage or missing permission is reported before any
        // status-based outcome, including the REQUESTED no-op.
        RtkLogger.info("RealtimeKitStage.requestAccess")

        // The stage-enabled check runs first in every action, so a meeting type without stage
        // always reports StageDisabledForMeetingType, before any permission or status error.
        if (!isStageEnabled()) {
            RtkLogger.error("RealtimeKitStage.requestAccess::stage not enabled", mapOf("meetingType" to meetingType.toString()))
            return StageError.StageDisabledForMeetingType(meetingType)
        }

        // Only NOT_ALLOWED is rejected here; any other access level, including ALLOWED, may still
        // submit a request.
        if (selfStageAccess == MediaPermission.NOT_ALLOWED) {
            RtkLogger.error("RealtimeKitStage.requestAccess::permission denied")
            return StageError.PermissionDenied("User does not have permission to request stage access. Please allow it in the user's preset.")
        }

        // The status is read once into a local so the no-op check and the invalid-status check
        // below see the same value, even if the controller changes it between reads.
        val selfStageStatus = stageStatus

        // If the self is already in REQUESTED state, the RequestAccess is no-op
        if (selfStageStatus == StageStatus.REQUESTED_TO_JOIN_STAGE) return null

        // If the self is already in higher status, it is invalid to RequestAccess
        if (selfStageStatus == StageStatus.ACCEPTED_TO_JOIN_STAGE || selfStageStatus == StageStatus.ON_STAGE) {
            RtkLogger.warn("RealtimeKitStage.requestAccess::self is already $selfStageStatus")
            return StageError.ActionInvalidForStageStatus(selfStageStatus, StageErrorUtils.getRequestAccessInvalidErrorMessage(selfStageStatus))
        }

        // The controller call is launched on the serial scope and not awaited, so a null return
        // means only that the local checks passed; the outcome is reported later through listener
        // callbacks such as onStageStatusUpdated.
        serialScope.launch {
            stageController.requestAccess()
        }

        return null
    }

    /**
     * Cancels an already requested access to join the stage.
     *
     * Cancels any pending access request to join the stage.
     *
     * - **Valid from status:** [REQUESTED_TO_JOIN_STAGE][StageStatus.REQUESTED_TO_JOIN_STAGE]
     *
     * ## Usage examples
     *
     * ```kotlin
     * val error = meeting.stage.cancelRequestAccess()
     * if (error == null) {
     *     // Cancellation submitted
     * } else {
     *     // Handle error
     * }
     * ```
     *
     * @return [StageError] if the cancellation fails, null if successful
     * @see requestAccess
     */
    fun cancelRequestAccess(): StageError? {
        RtkLogger.info("RealtimeKitStage.cancelRequestAccess")
        if (!isStageEnabled()) {
            RtkLogger.error("RealtimeKitStage.cancelRequestAccess::stage not enabled", mapOf("meetingType" to meetingType.toString()))
            return StageError.StageDisabledForMeetingType(meetingType)
        }

        // Only a pending request can be cancelled; every other status, including ON_STAGE, returns
        // NoRequestToCancel rather than a status error.
        if (stageStatus != StageStatus.REQUESTED_TO_JOIN_STAGE) {
            RtkLogger.error("RealtimeKitStage.cancelRequestAccess::not REQUESTED_TO_JOIN_STAGE")
            return StageError.NoRequestToCancel
        }

        serialScope.launch {
            stageController.cancelRequestAccess()
        }

        return null
    }

    /**
     * Joins the stage, moving to [on_stage][StageStatus.ON_STAGE].
     *
     * - **Allowed when:** the status is [ACCEPTED_TO_JOIN_STAGE][StageStatus.ACCEPTED_TO_JOIN_STAGE],
     *   or the user's stage access is [MediaPermission.ALLOWED]
     *
     * - **Updates status to:** [ON_STAGE][StageStatus.ON_STAGE] (on success)
     *
     * ## Usage examples
     *
     * ```kotlin
     * val error = meeting.stage.join()
     * if (error == null) {
     *     // Join submitted
     * } else {
     *     // Handle error
     * }
     * ```
     *
     * @return [StageError] if the action fails, null if successful
     * @see leave
     */
    fun join(): StageError? {
        RtkLogger.info("RealtimeKitStage.join")
        if (!isStageEnabled()) {
            RtkLogger.error("RealtimeKitStage.join::stage not enabled", mapOf("meetingType" to meetingType.toString()))
            return StageError.StageDisabledForMeetingType(meetingType)
        }

        // Either condition is enough to join: a preset with ALLOWED stage access joins directly
        // without a request, while any other access level must first be accepted by a host.
        if (selfStageAccess != MediaPermission.ALLOWED && stageStatus != StageStatus.ACCEPTED_TO_JOIN_STAGE) {
            RtkLogger.error("RealtimeKitStage.join::permission denied")
            return StageError.PermissionDenied("Stage access denied. Ensure the user is allowed in their preset or granted access by a host.")
        }

        serialScope.launch {
            stageController.join()
        }

        return null
    }

    /**
     * Leaves the stage.
     *
     * - **Invalid from status:** [REQUESTED_TO_JOIN_STAGE][StageStatus.REQUESTED_TO_JOIN_STAGE]
     *
     * ## Usage examples:
     *
     * ```kotlin
     * val error = meeting.stage.leave()
     * if (error == null) {
     *     // On success
     * } else {
     *     // Handle error
     * }
     * ```
     *
     * @return [StageError] if the action fails, null if successful
     * @see join
     */
    fun leave(): StageError? {
        RtkLogger.info("RealtimeKitStage.leave")

        if (!isStageEnabled()) {
            RtkLogger.error("RealtimeKitStage.leave::stage not enabled", mapOf("meetingType" to meetingType.toString()))
            return StageError.StageDisabledForMeetingType(meetingType)
        }

        val selfStageStatus = stageStatus

        // REQUESTED_TO_JOIN_STAGE is the only status rejected here; any other status is passed on
        // to the controller, and a pending request should be withdrawn with cancelRequestAccess
        // instead.
        if (selfStageStatus == StageStatus.REQUESTED_TO_JOIN_STAGE) {
            RtkLogger.warn(
                "RealtimeKitStage.leave::invalid for status REQUESTED_TO_JOIN_STAGE",
            )
            return StageError.ActionInvalidForStageStatus(selfStageStatus, StageErrorUtils.getLeaveInvalidErrorMessage(selfStageStatus))
        }

        serialScope.launch {
            stageController.leave()
        }

        return null
    }

    /**
     * Kicks participants off the stage.
     *
     * ## Restrictions:
     * Requires host permission to accept stage requests.
     *
     * ## Usage examples:
     *
     * ```kotlin
     * val userIds = listOf("user_123", "user_456")
     * val error = meeting.stage.kick(userIds)
     * if (error == null) {
     *     // On success
     * } else {
     *     // Handle error
     * }
     * ```
     *
     * @param userIds List of user identifiers to remove from the stage
     * @return [StageError] if the action fails, null if successful
     * @see grantAccess
     */
    fun kick(userIds: List<String>): StageError? {
        RtkLogger.info("RealtimeKitStage.kick")

        if (!isStageEnabled()) {
            RtkLogger.error("RealtimeKitStage.kick::stage not enabled", mapOf("meetingType" to meetingType.toString()))
            return StageError.StageDisabledForMeetingType(meetingType)
        }

        // Kick, grant and deny all share the same host check, canAcceptStageRequests, and none of
        // them validates the user ids locally; an empty list is passed through unchanged.
        if (!isSelfAHost()) {
            RtkLogger.error("RealtimeKitStage.kick::unauthorised")
            return StageError.PermissionDenied("User does not have host permission to kick users off the stage. Please enable it in their preset.")
        }

        serialScope.launch {
            stageController.kick(userIds)
        }

        return null
    }

    /**
     * Grants access to participants who requested to join the stage from [requested][StageStatus.REQUESTED_TO_JOIN_STAGE] -> [accepted][StageStatus.ACCEPTED_TO_JOIN_STAGE]
     *
     * - **Valid from status:** [REQUESTED_TO_JOIN_STAGE][StageStatus.REQUESTED_TO_JOIN_STAGE]
     *
     * - **Updates status to:** [ACCEPTED_TO_JOIN_STAGE][StageStatus.ACCEPTED_TO_JOIN_STAGE] (on success)
     *
     * ## Restrictions:
     * Requires host permission to accept stage requests.
     *
     * ## Usage examples:
     *
     * ```kotlin
     * val userIds = listOf("viewer_123", "viewer_456")
     * val error = meeting.stage.grantAccess(userIds)
     * if (error == null) {
     *     // On success
     * } else {
     *     // Handle error
     * }
     * ```
     *
     * @param userIds List of user identifiers to grant access to
     * @return [StageError] if the action fails, null if successful
     * @see accessRequests
     * @see denyAccess
     */
    fun grantAccess(userIds: List<String>): StageError? {
        RtkLogger.info("RealtimeKitStage.grantAccess")
        if (!isStageEnabled()) {
            RtkLogger.error("RealtimeKitStage.grantAccess::stage not enabled", mapOf("meetingType" to meetingType.toString()))
            return StageError.StageDisabledForMeetingType(meetingType)
        }

        if (!isSelfAHost()) {
            RtkLogger.error("RealtimeKitStage.grantAccess::unauthorised")
            return StageError.PermissionDenied("User does not have host permission to grant stage access. Please enable it their preset.")
        }

        serialScope.launch {
            stageController.grantAccess(userIds)
        }

        return null
    }

    /**
     * Denies access to participants who requested to join the stage.
     *
     * - **Valid from status:** [REQUESTED_TO_JOIN_STAGE][StageStatus.REQUESTED_TO_JOIN_STAGE]
     *
     * ## Restrictions:
     * Requires host permission to accept stage requests.
     *
     * ## Usage examples:
     *
     * ```kotlin
     * val userIds = listOf("viewer_123", "viewer_456")
     * val error = meeting.stage.denyAccess(userIds)
     * if (error == null) {
     *     // On success
     * } else {
     *     // Handle error
     * }
     * ```
     *
     * @param userIds List of user identifiers to deny access to
     * @return [StageError] if the action fails, null if successful
     * @see accessRequests
     * @see grantAccess
     */
    fun denyAccess(userIds: List<String>): StageError? {
        RtkLogger.info("RealtimeKitStage.denyAccess")

        if (!isStageEnabled()) {
            RtkLogger.error("RealtimeKitStage.denyAccess::stage not enabled", mapOf("meetingType" to meetingType.toString()))
            return StageError.StageDisabledForMeetingType(meetingType)
        }

        if (!isSelfAHost()) {
            RtkLogger.error("RealtimeKitStage.denyAccess::unauthorised")
            return StageError.PermissionDenied("User does not have host permission to deny stage access. Please enable it their preset.")
        }

        serialScope.launch {
            stageController.denyAccess(userIds)
        }

        return null
    }
}
