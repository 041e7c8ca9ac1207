/*
 * Tracks a socket service's connection state and runs hard reconnects that rejoin with a new peer
 * id. init registers connection-state listeners on the service, a reconnect-failed callback and a
 * platform network-change listener. Each of these launches its work on the shared scope. Socket
 * states are turned into SocketConnectionState snapshots that are stored and pushed to
 * onSocketConnectionStateChanged. The reconnecting flag and prevConnected are shared between these
 * listener coroutines and the reconnect loop, and init must run before any of its listeners can
 * fire.
 */
package com.mireto.realtimekit.socket

import com.mireto.realtimekit.RtkConnectionEventListener
import com.mireto.realtimekit.events.EventEmitter
import com.mireto.realtimekit.events.InternalEvents
import com.mireto.realtimekit.internal.sockrates.WebSocketConnectionState
import com.mireto.realtimekit.internal.sockrates.backoff.Backoff
import com.mireto.realtimekit.internal.sockrates.backoff.ExponentialBackoff
import com.mireto.realtimekit.meta.IMetaController
import com.mireto.realtimekit.meta.SocketConnectionState
import com.mireto.realtimekit.meta.SocketConnectionStateProvider
import com.mireto.realtimekit.meta.SocketState
import com.mireto.realtimekit.network.IApiClient
import com.mireto.realtimekit.network.RtkPlatformConnectionChangeListener
import com.mireto.realtimekit.observability.RtkLogger
import com.mireto.realtimekit.socket.socketservice.SocketService
import com.mireto.realtimekit.socket.socketservice.SocketServiceConnectionStateListener
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * The service, meta controller and API client are held as providers and invoked at each use, so
 * every call goes through whatever the provider returns at that moment.
 */
internal class SocketController(
  private val sockratesSocketService: () -> SocketService,
  private val internalEventEmitter: EventEmitter<InternalEvents>,
  private val isInitCompleted: StateFlow<Boolean>,
  private val metaController: () -> IMetaController,
  private val apiClient: () -> IApiClient,
  private val scope: CoroutineScope,
  private val reconnectBackoff: Backoff = ExponentialBackoff(
    addJitter = true
  ),
) : EventEmitter<RtkConnectionEventListener>(), SocketConnectionStateProvider {
  /**
   * Guards reconnectSocketsWithNewPeerId against overlapping runs. It is set before the disconnect
   * and cleared when the retry loop ends or gives up, and also by onConnected.
   */
  private var reconnectingToMeetingRoom = false

  /**
   * Resets prevConnected so the first connection after init is again reported with reconnected =
   * false.
   */
  fun init() {
    prevConnected = false

    // socket service connection state updates
    sockratesSocketService().apply {
      // Every callback launches on the scope, so state handling runs in a coroutine rather than on
      // the thread that delivers the callback.
      addConnectionStateListener(object : SocketServiceConnectionStateListener {
        override fun onConnectionStateChanged(newState: WebSocketConnectionState) {
          scope.launch {
            onNewSocketConnectionEvent(newState)
          }
        }

      })
      addConnectionStateListener(object : SocketServiceConnectionStateListener {
        override fun onConnectionStateChanged(newState: WebSocketConnectionState) {
          scope.launch(
            block = SocketControllerInitOnConnectionStateChangedClosure2x1(this@SocketController, newState)
          )
        }
      })
      onReconnectFailed = {
        scope.launch(block = SocketControllerInitClosure3x1(this@SocketController))
      }
    }

    // platform/network change updates
    platformConnectionNotif = RtkPlatformConnectionChangeListener {
      scope.launch {
        handleNetworkChange()
      }
    }
  }

  /**
   * Becomes true after the first Connected or Reconnected state. It feeds the reconnected flag and
   * suppresses FAILED reports for later connect failures.
   */
  private var prevConnected = false
  private lateinit var platformConnectionNotif: RtkPlatformConnectionChangeListener

  private var _socketConnectionState: SocketConnectionState = SocketConnectionState(
    SocketState.DISCONNECTED,
    false,
    0
  )

  override val socketConnectionState: SocketConnectionState
    get() = _socketConnectionState

  override var onSocketConnectionStateChanged: ((SocketConnectionState) -> Unit)? = null

  /**
   * For example, the first connect reports CONNECTED with reconnected = false, and any later
   * connect reports reconnected = true. Clearing the flag here means a connect reported during the
   * retry loop also releases the reconnect guard.
   */
  private fun onConnected() {
    reconnectingToMeetingRoom = false
    updateSocketConnectionState(
      SocketState.CONNECTED, prevConnected, 0
    )
    prevConnected = true
  }

  private fun onConnectFailed() {
    // A failure is only reported when no connection was ever established;
    // after a successful connection, failed reconnects arrive via the reconnect-failed callback set in init

    if (!prevConnected) {
      updateSocketConnectionState(
        SocketState.FAILED, false, 0
      )
    }
  }

  private fun onDisconnected(code: Int) {
    // Code 1000 is the WebSocket normal-closure code and gives DISCONNECTED with reconnected reset
    // to false. Any other code gives RECONNECTING and keeps the current reconnected flag.
    if (code != 1000) {
      updateSocketConnectionState(
        SocketState.RECONNECTING,
        socketConnectionState.reconnected,
        0
      )
    } else {
      updateSocketConnectionState(
        SocketState.DISCONNECTED,
        false,
        0
      )
    }
  }

  internal suspend fun handleNetworkChange() {
    RtkLogger.info("SocketController::handleNetworkChange::starting hard reconnect")
    reconnectSocketsWithNewPeerId()
  }

  /**
   * Connecting is only logged, and states not matched here change nothing.
   */
  internal fun onNewSocketConnectionEvent(state: WebSocketConnectionState) {
    RtkLogger.debug("SocketController::" + state::class.simpleName)

    when (state) {
      is WebSocketConnectionState.Connected -> {
        RtkLogger.debug("SocketController Connection::SocketService Connected")
        onConnected()
      }

      is WebSocketConnectionState.Reconnected -> {
        RtkLogger.debug("SocketController Connection::SocketService Reconnected")
        onConnected()
      }

      is WebSocketConnectionState.Connecting -> {
        RtkLogger.debug("SocketController Connection::SocketService Connecting")
      }

      is WebSocketConnectionState.Disconnected -> {
        RtkLogger.warn("SocketController Connection::SocketService Disconnected")
        onDisconnected(state.code)
      }

      is WebSocketConnectionState.ConnectFailed -> {
        RtkLogger.warn("SocketController Connection::SocketService ConnectFailed")
        onConnectFailed()
      }

      else -> {}
    }
  }

  /**
   * Only a Connected state has an effect here, and it asks internal listeners to connect media.
   */
  internal suspend fun onNewSocketConnectionMediaEvent(state: WebSocketConnectionState) {
    RtkLogger.debug("SocketController::New::" + state::class.simpleName)
    when (state) {
      is WebSocketConnectionState.Connected -> {
        internalEventEmitter.emitEvent {
          it.connectMedia()
        }
      }

      is WebSocketConnectionState.Reconnected -> {
      }

      is WebSocketConnectionState.Disconnected -> {
      }

      else -> { /*no-op*/ }
    }
  }

  /**
   * If a run is already active or init has not completed, this returns at once. Otherwise it marks
   * the run, tells listeners to drop media, evicts the HTTP connection pool and disconnects the
   * socket before rejoining.
   */
  internal suspend fun reconnectSocketsWithNewPeerId() {
    RtkLogger.info("SocketController: reconnectSocketsWithNewPeerId $reconnectingToMeetingRoom")
    val canReconnect = !reconnectingToMeetingRoom
    if (canReconnect) {
      if (!isInitCompleted.value) {
        RtkLogger.warn("SocketController: reconnect called before init completed, ignoring")
        return
      }
      reconnectingToMeetingRoom = true

      internalEventEmitter.emitEvent { it.disconnectMedia() }
      apiClient().evictConnectionPool()
      sockratesSocketService().disconnect()
    } else {
      RtkLogger.info("SocketController::reconnectSocketsWithNewPeerId::already in reconnection")
      return
    }

    // The current peer id is read before refreshPeerId, so the pre-refresh value is what reaches
    // refreshUrl and onSelfPeerIdChanged.
    val oldPeerId = metaController().peerId
    val peerId = metaController().refreshPeerId()
    RtkLogger.info("SocketController::reconnectSocketsWithNewPeerId::rejoining with new peerId $peerId")

    sockratesSocketService().refreshUrl(peerId, oldPeerId)
    internalEventEmitter.emitEvent { it.onSelfPeerIdChanged(oldPeerId, peerId) }

    // retry connecting with backoff, up to MAX_RECONNECT_ATTEMPTS times

    reconnectBackoff.reset()
    var reconnected = false
    var attempts = 0
    // With the cap of 15, failures 1 to 14 each report RECONNECTING with the attempt count and
    // then wait one backoff interval. The 15th failure reports FAILED with attempts = 15, clears
    // the guard and returns.
    while (!reconnected && attempts < MAX_RECONNECT_ATTEMPTS) {
      try {
        sockratesSocketService().connect()
        reconnected = true
        // Resetting after success means the next reconnect run starts again from the first backoff
        // interval.
        reconnectBackoff.reset()
      } catch (e: Exception) {
        // Cancellation is rethrown so that cancelling the scope stops the loop instead of being
        // counted as a failed attempt.
        if (e is CancellationException) throw e
        attempts += 1
        RtkLogger.error(
          "SocketController::reconnectSocketsWithNewPeerId::could not reconnect with SocketService (attempt $attempts/$MAX_RECONNECT_ATTEMPTS)",
          e
        )
        // if this was the last attempt, bail
        if (attempts >= MAX_RECONNECT_ATTEMPTS) {
          RtkLogger.error("SocketController::reconnectSocketsWithNewPeerId::giving up after $MAX_RECONNECT_ATTEMPTS attempts")
          updateSocketConnectionState(
            SocketState.FAILED, socketConnectionState.reconnected, attempts
          )
          reconnectingToMeetingRoom = false
          return
        }
        updateSocketConnectionState(
          SocketState.RECONNECTING,
          socketConnectionState.reconnected,
          attempts
        )
        val backoffDuration = reconnectBackoff.nextBackoffDuration()
        delay(backoffDuration)
      }
    }
    // Only the success path reaches this point, since the give-up branch clears the flag itself
    // before returning.
    reconnectingToMeetingRoom = false
  }

  /**
   * Replaces the stored snapshot first, so a callback that reads socketConnectionState sees the
   * new value. It then invokes the callback synchronously, and when no callback is set the state
   * is only stored.
   */
  private fun updateSocketConnectionState(
    newState: SocketState, reconnected: Boolean, reconnectionAttempt: Int
  ) {
    val updatedConnectionState =
      SocketConnectionState(newState, reconnected, reconnectionAttempt = reconnectionAttempt)
    _socketConnectionState = updatedConnectionState
    onSocketConnectionStateChanged?.invoke(updatedConnectionState)
  }

  companion object {
    /**
     * This caps how many connect attempts a single reconnectSocketsWithNewPeerId run makes before
     * reporting FAILED.
     */
    const val MAX_RECONNECT_ATTEMPTS = 15
  }
}
