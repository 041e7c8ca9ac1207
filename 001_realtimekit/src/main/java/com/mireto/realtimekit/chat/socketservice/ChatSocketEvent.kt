/*
 * Lists the chat socket operations, each with an id built from a shared base of 1 and its own
 * slug.
 */
package com.mireto.realtimekit.chat.socketservice

import com.mireto.realtimekit.socket.socketservice.SocketServiceUtils

enum class ChatSocketEvent(slug: Int) {
    GET_MESSAGES(0),
    SEND_MESSAGE_TO_ROOM(1),
    SEND_MESSAGE_TO_PEERS(2),
    EDIT_MESSAGE(3),
    DELETE_MESSAGE(4),
    GET_PAGINATED_MESSAGES(5),
    SEND_MESSAGE_TO_CHANNEL(6),
    SEARCH_CHANNEL_MESSAGES(7),
    GET_ALL_CHAT_CHANNELS(8),
    MARK_CHANNEL_INDEX_AS_READ(9),
    PIN_MESSAGE(10),
    ;

    /**
     * base must be declared before id, because properties initialize in declaration order.
     */
    private val base = 1
    val id = SocketServiceUtils.generateSocketEventId(base, slug)
}
