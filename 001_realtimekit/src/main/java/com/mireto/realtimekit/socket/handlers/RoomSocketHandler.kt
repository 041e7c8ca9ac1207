/*
 * Converts one room peer into the socket-layer peer user: its stage status and recorder string
 * become socket enums, its flags are rebuilt from them, and its identity fields are copied across.
 */
package com.mireto.realtimekit.socket.handlers

import com.mireto.realtimekit.socket.events.payloadmodel.inbound.MeetingPeerFlags
import com.mireto.realtimekit.socket.events.payloadmodel.inbound.MeetingPeerMetadata
import com.mireto.realtimekit.socket.events.payloadmodel.inbound.WebSocketMeetingPeerUser
import com.mireto.realtimekit.socket.events.payloadmodel.inbound.WebSocketRecorderType
import com.mireto.realtimekit.socket.events.payloadmodel.inbound.WebSocketStageStatus
import com.mireto.realtimekit.stage.StageStatus

/**
 * Maps a room peer to the socket peer user model.
 */
internal fun RoomPeerInfo.toWebSocketMeetingPeerUser(): WebSocketMeetingPeerUser {
    // Only these three stage states carry over by name; every other value falls to OFF_STAGE.
    val stage = when (stageStatus) {
        StageStatus.ON_STAGE -> WebSocketStageStatus.ON_STAGE
        StageStatus.ACCEPTED_TO_JOIN_STAGE -> WebSocketStageStatus.ACCEPTED_TO_JOIN_STAGE
        StageStatus.REQUESTED_TO_JOIN_STAGE -> WebSocketStageStatus.REQUESTED_TO_JOIN_STAGE
        else -> WebSocketStageStatus.OFF_STAGE
    }
    // The string match is exact and case-sensitive, so "recorder" or null flags both yield NONE.
    val recorder = when (flags?.recorderType) {
        "RECORDER" -> WebSocketRecorderType.RECORDER
        "LIVESTREAMER" -> WebSocketRecorderType.LIVESTREAMER
        else -> WebSocketRecorderType.NONE
    }
    // Null flags, or a null hiddenParticipant, give false; a LIVESTREAMER peer gets recorder false
    // while its recorderType stays LIVESTREAMER.
    val wsFlags = MeetingPeerFlags(
        hiddenParticipant = flags?.hiddenParticipant == true,
        recorder = recorder == WebSocketRecorderType.RECORDER,
    )
    // A null presetName becomes an empty presetName.
    return WebSocketMeetingPeerUser(
        id = peerId,
        userId = userId,
        name = displayName,
        picture = displayPictureUrl,
        flags = wsFlags,
        customParticipantId = customParticipantId,
        participantMetadata = MeetingPeerMetadata(presetName = presetName.orEmpty()),
        stageStatus = stage,
        recorderType = recorder,
    )
}
