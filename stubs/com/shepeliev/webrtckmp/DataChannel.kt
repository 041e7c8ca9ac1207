// Stand-in for the WebRTC engine's DataChannel (com.shepeliev.webrtckmp, not served here). It opens
// when its PeerConnection is connected; what it sends arrives at its twin on a PeerConnection of the
// same process, if there is one. No bytes leave the process.
package com.shepeliev.webrtckmp

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

class DataChannel internal constructor(val label: String) {
    enum class State { Connecting, Open, Closed }

    var readyState: State = State.Connecting
        private set
    /**
     * Stays 0 in this stub; a real channel counts bytes queued but not yet sent.
     */
    var bufferedAmount: Long = 0
        private set
    internal var bytesSent = 0L
    internal var remote: DataChannel? = null
    private val opens = MutableSharedFlow<Unit>(replay = 1)
    private val closes = MutableSharedFlow<Unit>(replay = 1)
    private val errors = MutableSharedFlow<String>(replay = 16)
    private val messages = MutableSharedFlow<ByteArray>(replay = 64)

    val onOpen: Flow<Unit> get() = opens
    val onClose: Flow<Unit> get() = closes
    val onError: Flow<String> get() = errors
    val onMessage: Flow<ByteArray> get() = messages

    fun send(data: ByteArray): Boolean {
        if (readyState != State.Open) {
            errors.tryEmit("send on a channel that is ${readyState.name.lowercase()}")
            return false
        }
        bytesSent += data.size
        remote?.takeIf { it.readyState == State.Open }?.messages?.tryEmit(data.copyOf())
        return true
    }

    internal fun open() {
        if (readyState != State.Connecting) return
        readyState = State.Open
        opens.tryEmit(Unit)
    }

    fun close() {
        if (readyState == State.Closed) return
        readyState = State.Closed
        closes.tryEmit(Unit)
        remote?.close()
    }
}
