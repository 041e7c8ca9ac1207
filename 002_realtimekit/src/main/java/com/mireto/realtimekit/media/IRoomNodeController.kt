/*
 * Declares the operations for joining and leaving a media room and for managing transports and
 * peers within it; every member except init suspends.
 */
package com.mireto.realtimekit.media

import com.mireto.realtimekit.internal.media.webrtc.transport.Transport
import com.mireto.realtimekit.errors.MeetingError

interface IRoomNodeController {
    fun init()
    /**
     * Both callbacks default to null, so callers may join without being told the outcome.
     */
    suspend fun joinRoom(
        onRoomJoined: (() -> Unit)? = null,
        onRoomJoinFailed: ((MeetingError) -> Unit)? = null
    )

    suspend fun reconnectTransport(transport: Transport)
    suspend fun activatePeers(peerIds: List<String>)
    suspend fun deactivatePeer(peerId: String)
    suspend fun closeConsumers(peers: List<String>)
    suspend fun kickPeer(peerId: String)
    suspend fun kickAll()

    suspend fun joinMediaRoomExt(reconnected: Boolean = false)
    suspend fun leaveMediaRoomExt(state: String)
}
