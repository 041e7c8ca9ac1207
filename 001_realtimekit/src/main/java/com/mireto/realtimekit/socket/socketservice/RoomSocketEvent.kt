/*
 * Lists room socket events, each with a distinct slug from 0 to 43. The slug is not stored; it is
 * used once, with a base of 0, to derive the id that SocketEvent exposes.
 */
package com.mireto.realtimekit.socket.socketservice

enum class RoomSocketEvent(slug: Int) : SocketEvent {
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
    GET_CONNECTED_ROOMS_DUMP(20),
    CREATE_CONNECTED_ROOMS(21),
    DISABLE_CONNECTED_ROOMS(22),
    MOVE_PEERS_BETWEEN_ROOMS(23),
    TRANSFER_PEER(24),
    MOVED_PEER(25),
    CONNECTED_ROOMS_UPDATED(26),
    CONNECTED_ROOMS_DELETED(27),
    GET_ALL_ADDED_PARTICIPANTS(28),
    BROADCAST_MESSAGE(29),
    KICK(30),
    KICK_ALL(31),
    TRANSCRIPT(32),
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
     * This is always 0 when id is computed, so every room event id comes from its slug with a zero
     * base.
     */
    private var base = 0

    /**
     * Evaluated once per constant when the enum loads. Reordering constants leaves ids unchanged,
     * because they depend on the slug, not the ordinal.
     */
    override val id: Int = SocketServiceUtils.generateSocketEventId(base, slug)
}
