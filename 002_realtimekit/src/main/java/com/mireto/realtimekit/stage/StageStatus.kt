package com.mireto.realtimekit.stage

import com.mireto.realtimekit.socket.events.payloadmodel.inbound.WebSocketStageStatus
import socket.room.StageType

/**
 * Represents the current stage status of a participant in video conferencing.
 *
 * This enum tracks the various states a participant can be in during stage management.
 */
enum class StageStatus {
    /**
     * The participant is not on stage, not requested to join, and not approved to join.
     * This is the default state for participants who are not involved in stage activities.
     */
    OFF_STAGE,

    /**
     * The participant has requested to join the stage but requires approval from an admin.
     * This status indicates a pending request that has not been yet responded to officially.
     */
    REQUESTED_TO_JOIN_STAGE,

    /**
     * The participant has been approved to join the stage by an admin.
     * However, the participant is not yet on stage. This status represents the transition
     * phase before the participant is actively joined on stage.
     */
    ACCEPTED_TO_JOIN_STAGE,

    /**
     * The participant is currently on stage. This is the active state after
     * the participant has been approved and has completed the stage setup process.
     */
    ON_STAGE,
    /**
     * The semicolon ends the constant list so the companion object can follow.
     */
    ;

    companion object {
        /**
         * Any unknown or misspelled string maps to OFF_STAGE instead of failing, so a bad value
         * looks like a participant with no stage activity.
         */
        fun fromMap(stage: String): StageStatus =
            when (stage) {
                "onStage" -> ON_STAGE
                "offStage" -> OFF_STAGE
                "requestedToJoinStage" -> REQUESTED_TO_JOIN_STAGE
                "acceptedToJoinStage" -> ACCEPTED_TO_JOIN_STAGE
                else -> OFF_STAGE
            }

        /**
         * Null, STAGE_TYPE_UNSPECIFIED and unrecognised values all fall back to OFF_STAGE. The
         * approved type maps to ACCEPTED_TO_JOIN_STAGE, not ON_STAGE.
         */
        fun fromStageType(stageType: StageType?): StageStatus {
            return when (stageType) {
                StageType.STAGE_TYPE_UNSPECIFIED -> OFF_STAGE
                StageType.STAGE_TYPE_ON_STAGE -> ON_STAGE
                StageType.STAGE_TYPE_APPROVED_STAGE -> ACCEPTED_TO_JOIN_STAGE
                StageType.STAGE_TYPE_REQUESTED_STAGE -> REQUESTED_TO_JOIN_STAGE
                StageType.STAGE_TYPE_OFF_STAGE -> OFF_STAGE
                else -> OFF_STAGE
            }
        }

        /**
         * Only three statuses are mapped explicitly; null and every other value, including an
         * off-stage one, become OFF_STAGE.
         */
        internal fun fromWebsocketStageStatus(webSocketStageStatus: WebSocketStageStatus?): StageStatus {
            return when (webSocketStageStatus) {
                WebSocketStageStatus.REQUESTED_TO_JOIN_STAGE -> REQUESTED_TO_JOIN_STAGE
                WebSocketStageStatus.ACCEPTED_TO_JOIN_STAGE -> ACCEPTED_TO_JOIN_STAGE
                WebSocketStageStatus.ON_STAGE -> ON_STAGE
                else -> OFF_STAGE
            }
        }
    }
}
