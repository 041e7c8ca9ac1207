/*
 * Lists the chat operations carried over the socket service, each with an id derived from base 1
 * and its slug.
 */
package com.mireto.realtimekit.chat.socketservice

import com.mireto.realtimekit.socket.socketservice.SocketServiceUtils

internal enum class ChatSocketEvent(slug: Int) {
    GET_MESSAGES(0),
    SEND_MESSAGE_TO_ROOM(1),
    SEND_MESSAGE_TO_PEERS(2),
    EDIT_MESSAGE(3),
    DELETE_MESSAGE(4),
    GET_PAGINATED_MESSAGES(5),
    SEND_MESSAGE_TO_CHANNEL(6),
    SEARCH_CHANNEL_MESSAGES(7),
    GET_ALL_CHAT_CHANNELS(8),
    MARK_CHANNEL_INDEX_AS_READ(9);

    /**
     * Must stay above id, which reads it during initialization and would otherwise see 0.
     */
    private val BASE = 1
    public val id: Int = SocketServiceUtils.generateSocketEventId(BASE, slug)
}
