/*
 * Declares the operations for joining a media room and managing its peers, consumers and
 * transports.
 */
package com.mireto.realtimekit.media

import com.mireto.realtimekit.errors.MeetingError
import com.mireto.realtimekit.internal.media.webrtc.transport.Transport

interface IRoomNodeController {
	fun init()

	/**
	 * The join outcome is reported through these optional callbacks, both null by default.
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
