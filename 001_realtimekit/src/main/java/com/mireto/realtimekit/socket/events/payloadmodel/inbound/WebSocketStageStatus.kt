/*
 * Stage states sent over the socket; a peer defaults to OFF_STAGE, and
 * StageStatus.fromWebsocketStageStatus maps these values.
 */
package com.mireto.realtimekit.socket.events.payloadmodel.inbound

enum class WebSocketStageStatus {
    OFF_STAGE,
    REQUESTED_TO_JOIN_STAGE,
    ACCEPTED_TO_JOIN_STAGE,
    ON_STAGE
}
