/*
 * Turns connection-state callbacks from the socket service into a public SocketConnectionState,
 * and rejoins the meeting under a fresh peer id when the link drops abnormally. init must run
 * first, because it sets the lateinit fields and registers two listeners on the socket service,
 * each of which launches its handling onto one dedicated thread. One listener maps states to
 * CONNECTED, RECONNECTING, FAILED or DISCONNECTED; the other connects media on Connected and
 * starts reconnectSocketsWithNewPeerId on an abnormal close. Every state change goes through
 * updateSocketConnectionState, which stores the value and then notifies
 * onSocketConnectionStateChanged.
 */
package com.mireto.realtimekit.socket

import com.mireto.realtimekit.RtkConnectionEventListener
import com.mireto.realtimekit.controllers.Controller
import com.mireto.realtimekit.events.EventEmitter
import com.mireto.realtimekit.events.InternalEvents
import com.mireto.realtimekit.internal.sockrates.WebSocketConnectionState
import com.mireto.realtimekit.meta.SocketConnectionState
import com.mireto.realtimekit.meta.SocketConnectionStateProvider
import com.mireto.realtimekit.meta.SocketState
import com.mireto.realtimekit.network.RtkPlatformConnectionChangeListener
import com.mireto.realtimekit.observability.RtkLogger
import com.mireto.realtimekit.socket.socketservice.SocketService
import com.mireto.realtimekit.socket.socketservice.SocketServiceConnectionStateListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext

internal class SocketController(private val controllerContainer: Controller) :
    EventEmitter<RtkConnectionEventListener>(), SocketConnectionStateProvider {

    private lateinit var socketService: SocketService
    private lateinit var internalEmitter: EventEmitter<InternalEvents>
    
    /**
     * Guards reconnectSocketsWithNewPeerId so a second trigger during a rejoin returns early; it
     * is cleared when a Connected event arrives or when the reconnect call throws.
     */
    private var reconnectingToMeetingRoom = false
    /**
     * Becomes true at the first Connected and stays true; only init resets it. It separates a
     * first connect from a reconnect.
     */
    private var prevConnected = false
    /**
     * Only 0 disables auto retry, so the starting value of -1 counts as enabled.
     */
    private var retryingTimeIntervalInMillis:Long = -1
    private var startRetrying = false
    private lateinit var platformConnectionNotif: RtkPlatformConnectionChangeListener
    /**
     * All listener work is launched here, so the flags above are read and written on a single
     * thread.
     */
    private val serialScope = CoroutineScope(newSingleThreadContext("SocketControllerScope"))

    /**
     * Starts as DISCONNECTED, not reconnected, with zero attempts.
     */
    private var _socketConnectionState: SocketConnectionState =
        SocketConnectionState(SocketState.DISCONNECTED, false, 0)
    override val socketConnectionState: SocketConnectionState
        get() = _socketConnectionState

    override var onSocketConnectionStateChanged: ((SocketConnectionState) -> Unit)? = null

    fun init() {
        // The cast throws if the container holds a different service type.
        socketService = (controllerContainer.sockratesSocketService as SocketService)
        internalEmitter = controllerContainer.internalEventEmitter
        prevConnected = false
        RtkLogger.debug("SocketController::init::its a hive meeting, we're gonna use socket service to detect connections/disconnections")
        socketService.addConnectionStateListener(object :
            SocketServiceConnectionStateListener {
            override fun onConnectionStateChanged(newState: WebSocketConnectionState) {
                serialScope.launch {
                    onNewSocketConnectionEvent(newState)
                }
            }
        })

        socketService.addConnectionStateListener(object :
            SocketServiceConnectionStateListener {
            override fun onConnectionStateChanged(newState: WebSocketConnectionState) {
                serialScope.launch {
                    onNewSocketConnectionMediaEvent(newState)
                }
            }
        })

        // A platform connectivity change queues a rejoin on the same serial thread.
        platformConnectionNotif = RtkPlatformConnectionChangeListener {
            serialScope.launch {
                reconnectSocketsWithNewPeerId()
            }
        }
    }

    private fun isAutoRetryEnabled(): Boolean {
        return retryingTimeIntervalInMillis != 0L
    }

    /**
     * The first connect reports CONNECTED with reconnected false; any later one reports
     * reconnected true. Both reset the attempt count to 0 and clear the rejoin guard.
     */
    private fun onConnected() {
        reconnectingToMeetingRoom = false
        startRetrying = false
        if (!prevConnected) {
            updateSocketConnectionState(SocketState.CONNECTED, false, 0)
        } else {
            updateSocketConnectionState(SocketState.CONNECTED, true, 0)
        }
        prevConnected = true
    }

    /**
     * Connecting before the first successful connect emits nothing, so the state stays as it was.
     */
    private fun onConnecting() {
        if (prevConnected) {
            emitReconnectingAttempt()
        }
    }

    /**
     * A failure after a prior connection is not reported here, so the state stays RECONNECTING.
     */
    private fun onConnectFailed() {
        if (!prevConnected) {
            updateSocketConnectionState(SocketState.FAILED, false, 0)
        }
    }

    /**
     * 1000 is the WebSocket normal-closure code. For example, a close with 1006 gives
     * RECONNECTING, keeps the reconnected flag and resets attempts to 0, while 1000 gives
     * DISCONNECTED.
     */
    private fun onDisconnected(code: Int) {
        if (code != 1000) {
            updateSocketConnectionState(SocketState.RECONNECTING, socketConnectionState.reconnected, 0)
        } else {
            updateSocketConnectionState(SocketState.DISCONNECTED, false, 0)
        }
    }

    /**
     * Each Connecting after a prior connection raises the attempt count by one, for example 0 to 1
     * to 2, with reconnected set to false until the next Connected.
     */
    private fun emitReconnectingAttempt() {
        if (prevConnected && isAutoRetryEnabled()) {
            if (!startRetrying) {
                startRetrying = true
                updateSocketConnectionState(SocketState.RECONNECTING, false, socketConnectionState.reconnectionAttempt + 1)
            } else {
                updateSocketConnectionState(SocketState.RECONNECTING, false, socketConnectionState.reconnectionAttempt + 1)
            }
        }
    }
    internal fun onNewSocketConnectionEvent(state: WebSocketConnectionState) {
       RtkLogger.debug("SocketController::${state::class.simpleName}")
        when (state) {
            is WebSocketConnectionState.Connected -> {
                RtkLogger.debug("SocketController Connection::SocketService Connected")
                onConnected()
            }

            is WebSocketConnectionState.Connecting -> {
                RtkLogger.debug("SocketController Connection::SocketService Connecting")
                onConnecting()
            }

            is WebSocketConnectionState.ConnectFailed -> {
                RtkLogger.warn("SocketController Connection::SocketService ConnectFailed")
                onConnectFailed()
            }

            is WebSocketConnectionState.Disconnected -> {
                RtkLogger.error("SocketController Connection::SocketService Disconnected")
                onDisconnected(state.code)
            }
        }
    }

    internal suspend fun onNewSocketConnectionMediaEvent(state: WebSocketConnectionState) {
        RtkLogger.debug("SocketController::New::${state::class.simpleName}")
        when (state) {
            is WebSocketConnectionState.Connected -> {
                internalEmitter.emitEvent { connectMedia() }
            }

            is WebSocketConnectionState.Disconnected -> {
                // Only an abnormal close triggers a rejoin; a normal close leaves the socket
                // disconnected.
                if (state.code != 1000) {
                    reconnectSocketsWithNewPeerId()
                }
            }

            is WebSocketConnectionState.ConnectFailed -> {
                //no-op
            }

            is WebSocketConnectionState.Connecting -> {
                //no-op
            }
        }
    }

    internal suspend fun reconnectSocketsWithNewPeerId() {
        RtkLogger.info("SocketController: reconnectSocketsWithNewPeerId ${reconnectingToMeetingRoom}")
        if (!reconnectingToMeetingRoom) {
            // Returns without setting the guard, so a trigger that arrives before init completes
            // can still start a rejoin later.
            if (!controllerContainer.isInitCompleted) {
                RtkLogger.warn("SocketController: reconnect called before init completed, ignoring")
                return
            }
            reconnectingToMeetingRoom = true
            //Disconnect
            internalEmitter.emitEvent { disconnectMedia() }
            socketService.disconnect()
        } else {
            RtkLogger.info("SocketController::reconnectSocketsWithNewPeerId::already in reconnection")
            return
        }

        // get latest peerId
        val oldPeerId = controllerContainer.selfController.self.id
        val newPeerId = controllerContainer.metaController.refreshPeerId()

        RtkLogger.info("SocketController::reconnectSocketsWithNewPeerId::rejoining with new peerId $newPeerId")
        // The URL is updated before connect so the new connection uses the new peer id.
        socketService.refreshUrl(newPeerId)

        controllerContainer.participantController.handleSelfPeerIdChange(oldPeerId, newPeerId)
        // reconnect socketrates
        try {
            // On success the guard stays set until the resulting Connected event clears it in
            // onConnected.
            socketService.connect()
        } catch (e: Exception) {
            RtkLogger.error("SocketController::reconnectSocketsWithNewPeerId::could not reconnect with SocketService")
            val currentConnectionState = socketConnectionState
            // A connect that throws is reported as FAILED, keeping the reconnected flag and
            // attempt count; the guard flag is cleared so a later trigger can rejoin.
            reconnectingToMeetingRoom = false
            updateSocketConnectionState(SocketState.FAILED, currentConnectionState.reconnected, currentConnectionState.reconnectionAttempt)
            return
        }
    }

    /**
     * The state is stored before the callback runs, so a listener that reads socketConnectionState
     * sees the new value.
     */
    private fun updateSocketConnectionState(newState: SocketState, reconnected: Boolean, reconnectionAttempt: Int) {
        val updatedConnectionState = SocketConnectionState(newState, reconnected, reconnectionAttempt)
        _socketConnectionState = updatedConnectionState
        onSocketConnectionStateChanged?.invoke(updatedConnectionState)
    }
}
