/*
 * Lists the media socket events, each with a small slug that MediaSocketEventIdProvider ORs into a
 * provider-specific high base to form the final id.
 */
package com.mireto.realtimekit.socket.socketservice

/**
 * Slugs are grouped in ranges with gaps and all stay below 2^24, so they never touch the base
 * bits.
 */
enum class MediaSocketEvent(val slug: Int) {
    UNKNOWN(0),

    // Producer/Consumer Management
    CREATE_WEBRTC_TRANSPORT(1),
    PRODUCE(2),
    CONSUME(3),
    TOGGLE_PRODUCER(4),
    TOGGLE_CONSUMER(5),
    CLOSE_PRODUCER(6),
    CLOSE_CONSUMER(7),

    JOIN_ROOM(16),
    LEAVE_ROOM(17),
    SELECTED_PEER(18),
    GLOBAL_PIN_PEER(19),
    SELF_JOIN_COMPLETE(20),

    PEER_JOINED_BROADCAST(25),
    PEER_LEAVE_BROADCAST(26),
    PEER_PRODUCER_CREATE_BROADCAST(27),
    PEER_PRODUCER_TOGGLE_BROADCAST(28),
    PEER_PRODUCER_CLOSE_BROADCAST(29),
    GLOBAL_PEER_PIN_BROADCAST(30),
    RECORDING_STARTED_BROADCAST(31),
    RECORDING_STOPPED_BROADCAST(32),
    MEDIA_ROOM_TERMINATION_BROADCAST(36),

    SELECTED_PEER_DIFF(40),

    RENEGOTIATE_SESSION_DESCRIPTION(50),

    KICK_PEER(90),
    KICK_ALL(91),
    HOST_CONTROL_PEER(93),
    HOST_CONTROL_ALL_PEERS(94),

    AUDIO_ACTIVITY(100),
}
