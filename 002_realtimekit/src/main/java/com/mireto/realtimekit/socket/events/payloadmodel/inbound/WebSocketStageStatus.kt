/*
 * Serializable enum of four inbound stage states, declared from OFF_STAGE through ON_STAGE.
 */
package com.mireto.realtimekit.socket.events.payloadmodel.inbound

import kotlinx.serialization.Serializable

@Serializable
enum class WebSocketStageStatus {
    OFF_STAGE,
    REQUESTED_TO_JOIN_STAGE,
    ACCEPTED_TO_JOIN_STAGE,
    ON_STAGE;
}
