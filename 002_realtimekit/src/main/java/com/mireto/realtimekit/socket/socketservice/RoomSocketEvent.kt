/*
 * Room, stage, waiting-room and recording events; with base 0, each id equals its slug as computed
 * by SocketServiceUtils.generateSocketEventId, so KICK is 30.
 */
package com.mireto.realtimekit.socket.socketservice

internal enum class RoomSocketEvent(
    slug: Int,

) : SocketEvent {
    GET_PEER_INFO(0),
    UPDATE_PEER_INFO(1),
    GET_ROOM_PEERS_INFO(2),
    JOIN_ROOM(3),
    LEAVE_ROOM(4),
    GET_ROOM_INFO(5),
    UPDATE_ROOM_INFO(6),
    CLOSE_ROOM(7),
    STARTED(8),
    STOPPED(9),
    ERRORED(10),
    GET_STAGE_PEERS(11),
    GET_STAGE_REQUESTS(12),
    REQUEST_STAGE_ACCESS(13),
    CANCEL_STAGE_REQUEST(14),
    GRANT_STAGE_REQUEST(15),
    DENY_STAGE_REQUEST(16),
    ROOM_PEER_COUNT(17),
    JOIN_STAGE(18),
    LEAVE_STAGE(19),

    /**
     * Slugs 20 to 27 and slug 32 are not assigned here.
     */
    GET_ALL_ADDED_PARTICIPANTS(28),
    BROADCAST_MESSAGE(29),
    KICK(30),
    KICK_ALL(31),
    GET_WAITING_ROOM_REQUESTS(33),
    ACCEPT_WAITING_ROOM_REQUESTS(34),
    WAITING_ROOM_REQUEST_ACCEPTED(35),
    DENY_WAITING_ROOM_REQUESTS(36),
    WAITING_ROOM_REQUEST_REJECTED(37),
    PEER_STAGE_STATUS_UPDATE(38),
    BROADCAST_TO_PEERS(39),

    RECORDING_STARTED(40),
    RECORDING_STOPPED(41),
    RECORDING_PAUSED(42),

    GET_ROOM_STAGE_STATE(43),
    ;

    /**
     * This is read only once, when id is computed at construction, so reassigning it later changes
     * no id; it must stay declared above id.
     */
    private var base = 0

    override val id = SocketServiceUtils.generateSocketEventId(base, slug)
}
