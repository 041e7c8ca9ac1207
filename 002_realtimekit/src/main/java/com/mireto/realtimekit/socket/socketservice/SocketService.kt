/*
 * A contract for an event socket: listeners subscribe per Int event id, connection listeners track
 * state, and send or request transmit optional byte payloads after connect.
 */
package com.mireto.realtimekit.socket.socketservice

interface SocketService {
    fun subscribe(event: Int, listener: SocketServiceEventListener)
    fun unsubscribe(event: Int, listener: SocketServiceEventListener)
    fun addConnectionStateListener(listener: SocketServiceConnectionStateListener)
    fun removeConnectionStateListener(listener: SocketServiceConnectionStateListener)

    suspend fun connect()
    suspend fun disconnect()

    suspend fun send(event: Int, payload: ByteArray?, messageId: String? = null)

    suspend fun request(
        event: Int,
        payload: ByteArray? = null,
        messageId: String? = null,
        responseEvent: Int? = null,
        timeoutMillis: Long? = null,
        errorEvent: Int? = null,
    ): ByteArray?

    fun refreshUrl(peerId: String)

    fun clear()

    companion object {
        // This equals 65535, with every bit of the 16-bit slug field set, which is the same as
        // generateSocketEventId(0, 65535).
        const val ERROR_EVENT = 0b1111111111111111
    }
}
