/*
 * Defines the socket contract: connection lifecycle, one-way sends, suspending request/reply
 * calls, per-event listeners and connection-state listeners.
 */
package com.mireto.realtimekit.socket.socketservice

import kotlin.time.Duration

interface SocketService {
    /**
     * Invoked by the Sockrates listener when reconnection fails. That state is not also passed to
     * the connection-state listeners.
     */
    var onReconnectFailed: (() -> Unit)?
    suspend fun connect()
    suspend fun disconnect()
    suspend fun send(event: Int, payload: ByteArray?, messageId: String? = null)
    suspend fun request(event: Int, payload: ByteArray? = null, messageId: String? = null, responseEvent: Int? = null, timeout: Duration? = null, errorEvent: Int? = null): ByteArray?
    fun subscribe(event: Int, listener: SocketServiceEventListener)
    fun unsubscribe(event: Int, listener: SocketServiceEventListener)
    fun addConnectionStateListener(listener: SocketServiceConnectionStateListener)
    fun removeConnectionStateListener(listener: SocketServiceConnectionStateListener)
    fun refreshUrl(peerId: String, oldPeerId: String? = null)
    fun clear()

    companion object {
        // The generic error event that each shown request subscribes to alongside its response
        // event.
        const val ERROR_EVENT = 65535
    }
}
