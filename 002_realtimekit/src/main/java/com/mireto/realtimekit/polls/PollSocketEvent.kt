/*
 * Lists the poll socket events, each given an id built from a shared base of 3 and its own slug.
 */
package com.mireto.realtimekit.polls

import com.mireto.realtimekit.socket.socketservice.SocketServiceUtils

enum class PollSocketEvent(slug: Int) {
    CREATE_POLL(0),
    GET_POLLS(1),
    VOTE_POLL(2),
    UPDATE_POLL(3)
    ;

    /**
     * This is declared before id, so it is already set when id is computed.
     */
    private val base = 3
    val id: Int = SocketServiceUtils.generateSocketEventId(base, slug)
}
