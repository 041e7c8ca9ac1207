/*
 * Keeps one websocket connection open through a Ktor client, tracks low-level readiness in
 * readyState, and reports a separate connectionState to the listener on the main dispatcher.
 * connect opens the session, arms a ping timer and launches a read loop on the instance scope; on
 * failure it may wait on the backoff and call itself again. The read loop's frames come back
 * through handleBinaryFrame, handleTextFrame, handleCloseFrame or onExceptionWhileReadingSocket.
 * Binary frames are decoded as SocketMessage protobufs and fanned out to subscribers keyed by
 * event number, which is also how requestResponse waits for its reply. A read error may start
 * tryReconnection, which retries with backoff until connected or the configured attempt limit is
 * hit.
 */
package com.mireto.realtimekit.internal.sockrates

import com.mireto.realtimekit.events.EventMulticaster
import com.mireto.realtimekit.internal.sockrates.backoff.Backoff
import com.mireto.realtimekit.internal.sockrates.backoff.ExponentialBackoff
import com.mireto.realtimekit.observability.RtkLogger
import com.mireto.realtimekit.proto.SocketMessage
import com.mireto.realtimekit.utils.Result

import io.ktor.client.HttpClient
import io.ktor.client.plugins.ResponseException
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocketSession
import io.ktor.http.URLParserException
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readBytes
import io.ktor.websocket.readReason
import io.ktor.websocket.readText

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * Real-time event streams over websockets (persisted connections + send / receive messages anytime)
 */
@Suppress("TooManyFunctions")
class Sockrates(
    private val url: String,
    private val config: SockratesConfiguration = SockratesConfiguration(),
    internal val backoff: Backoff = ExponentialBackoff(jitter = true),
) {

    /**
     * A single client for the instance, reused by every connect and reconnect attempt.
     */
    private val wsClient = HttpClient { install(WebSockets) }

    /**
     * Stored by connect and read later by disconnect, the ping-timeout path, the reconnection read
     * loop and every state emission; it is not cleared on close.
     */
    private var wsListener: SockratesWSListener? = null
    /**
     * Replaced on each successful connect or reconnect attempt; a failed attempt throws before
     * assignment, so the previous session stays referenced.
     */
    private var wsSession: DefaultClientWebSocketSession? = null

    /**
     * Gates connect, disconnect and the close paths: connectInternal moves CLOSED to CONNECTING to
     * OPEN, the close paths go OPEN to CLOSING to CLOSED, and handleCloseFrame jumps straight to
     * CLOSED.
     */
    private var readyState: WebSocketReadyState = WebSocketReadyState.CLOSED
    /**
     * Written only through setAndEmitConnectionState; starts as Disconnected with the NORMAL code
     * so there is a value before any connect.
     */
    private var connectionState: WebSocketConnectionState =
        WebSocketConnectionState.Disconnected(
            CloseReason.Codes.NORMAL.code,
            "Client has not started connection yet",
        )

    /**
     * True only while tryReconnection's loop runs; makes connect refuse and lets disconnect
     * proceed even though readyState is CLOSED between attempts.
     */
    private var reconnecting: Boolean = false

    /**
     * Derived only from readyState, so it turns false as soon as any close path sets CLOSING.
     */
    val connected: Boolean
        get() = readyState == WebSocketReadyState.OPEN

    private val eventMulticaster = EventMulticaster<Int, SockratesEventListener>()
    /**
     * The SupervisorJob keeps one failing child from cancelling its siblings; disconnect cancels
     * the children but not the scope, so a later connect can still launch on it.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    private var readMessagesJob: Job? = null
    /**
     * This and reconnectionJob are always cancelled together by clearPingTimeout.
     */
    private var pingTimeoutJob: Job? = null
    private var reconnectionJob: Job? = null

    /**
     * Returns a Failure without touching any state when the socket is open, connecting,
     * reconnecting or closing.
     */
    suspend fun connect(
        wsListener: SockratesWSListener,
    ): Result<Unit, ConnectFailureReason> {
        if (readyState == WebSocketReadyState.OPEN) {
            return Result.Failure(ConnectFailureReason.SocketAlreadyConnected(url))
        }

        if (readyState == WebSocketReadyState.CONNECTING || reconnecting) {
            return Result.Failure(ConnectFailureReason.SocketAlreadyConnecting(url))
        }

        if (readyState == WebSocketReadyState.CLOSING) {
            return Result.Failure(ConnectFailureReason.SocketClosing(url))
        }

        // Stored before connecting so the Connecting state emitted inside connectInternal already
        // reaches this listener.
        this.wsListener = wsListener

        val error: Result<Unit, ConnectFailureReason>
        try {
            RtkLogger.debug("Sockrates: connecting..")
            wsSession = connectInternal()
            // Cancels any timer left from an earlier session before arming a fresh one.
            clearPingTimeout()
            if (shouldSetPingTimeout(config)) {
                setPingTimeout(config.pingTimeoutInMillis)
            }

            wsSession?.let {
                readMessagesJob = it.readIncomingMessages(wsListener)
            }

            RtkLogger.debug("Sockrates: connected")
            // Resets only after success, so the delays of earlier failed attempts do not carry
            // over to later failures.
            backoff.reset()
            runOnMain {
                this.wsListener?.onOpen(this)
            }

            setAndEmitConnectionState(WebSocketConnectionState.Connected)
            return Result.Success(Unit)
        } catch (e: CancellationException) {
            RtkLogger.error("Sockrates: error while connecting:", e)
            this@Sockrates.setAndEmitConnectionState(WebSocketConnectionState.ConnectFailed)
            throw e
        } catch (e: ResponseException) {
            error = Result.Failure(ConnectFailureReason.ConnectionError(url, e))
            RtkLogger.error("Sockrates: error while connecting: ${e.response.status.value}", e)
            this@Sockrates.setAndEmitConnectionState(WebSocketConnectionState.ConnectFailed)
        } catch (e: URLParserException) {
            RtkLogger.error("Sockrates: error while connecting: Invalid WS URL", e)
            this@Sockrates.setAndEmitConnectionState(WebSocketConnectionState.ConnectFailed)
            return Result.Failure(ConnectFailureReason.InvalidWebSocketUrl(url))
        } catch (e: Exception) {
            RtkLogger.error("Sockrates: error while connecting", e)
            error = Result.Failure(ConnectFailureReason.ConnectionError(url, e))
            this@Sockrates.setAndEmitConnectionState(WebSocketConnectionState.ConnectFailed)
        }

        // The delay grows with each failed attempt because the backoff is only reset after a
        // successful connection or reconnection. This lets repeated connect calls space themselves out.
        if (config.retryConnectionOnFailure) {
            delay(backoff.nextBackoffMillis())
        }

        // Retries only when retryConnectionOnFailure is set, attemptsTillNow is still below
        // maxReconnectionAttempts, the socket is not connected and no reconnection loop runs; with
        // a limit of 3, a count of 2 retries while 3 returns the stored error. Each retry is a
        // nested call with readyState back at CLOSED, so the guards at the top pass.
        return if (!shouldRetryConnection) {
            error
        } else {
            connect(wsListener)
        }
    }

    /**
     * The only place readyState becomes OPEN; a failure resets it to CLOSED and rethrows the
     * original exception for the caller's catch branches.
     */
    private suspend fun connectInternal(): DefaultClientWebSocketSession {
        readyState = WebSocketReadyState.CONNECTING
        setAndEmitConnectionState(WebSocketConnectionState.Connecting)

        val session = try {
            wsClient.webSocketSession(url)
        } catch (e: Exception) {
            readyState = WebSocketReadyState.CLOSED
            throw e
        }

        readyState = WebSocketReadyState.OPEN

        return session
    }

    /**
     * Launched on the instance scope rather than the caller's, so the loop outlives connect; the
     * Job is kept so the ping-timeout path can cancel it.
     */
    internal suspend fun DefaultClientWebSocketSession.readIncomingMessages(
        wsListener: SockratesWSListener?,
    ): Job = scope.launch(block = SockratesReadIncomingMessagesClosure2(this, this@Sockrates, wsListener))

    /**
     * No connected check: with no session this silently does nothing.
     */
    suspend fun send(message: String) {
        wsSession?.send(Frame.Text(message))
    }

    suspend fun send(message: ByteArray) {
        wsSession?.send(Frame.Binary(true, message))
    }

    /**
     * Returns a Failure when not connected; otherwise the work runs in the scope's context, so
     * cancelChildren in disconnect can cancel an in-flight send.
     */
    suspend fun send(
        event: Int,
        messageId: String? = null,
        payload: ByteArray? = null,
    ): Result<Unit, SendFailureReason> {
        if (!connected) {
            return Result.Failure(SendFailureReason.SocketNotConnected(event, messageId))
        }

        return withContext(scope.coroutineContext, SockratesSendClosure4(event, messageId, payload, this))
    }

    suspend fun requestResponse(
        event: Int,
        messageId: String? = null,
        payload: ByteArray? = null,
    ): Result<SocketMessage, RequestResponseFailureReason> {
        if (!connected) {
            return Result.Failure(RequestResponseFailureReason.SocketNotConnected(event, messageId))
        }

        // Parented to the scope's job, so disconnect's cancelChildren also cancels a pending
        // response.
        val deferred = CompletableDeferred<SocketMessage>(scope.coroutineContext.job)
        val finalMessageId = messageId ?: "abcd"
        val listener = SockratesRequestResponseResponseListenerClosure(finalMessageId, this, deferred)
        // Subscribing before sending means a reply that arrives immediately is not missed.
        subscribe(event, listener)
        send(event, finalMessageId, payload)

        try {
            // TimeoutCancellationException is a subclass of Exception, so it must be caught before
            // the generic branch to be reported as ResponseTimeout.
            return withTimeout(config.responseTimeoutInMillis, SockratesRequestResponseClosure2(deferred))
        } catch (e: TimeoutCancellationException) {
            RtkLogger.error("Sockrates: requestResponse timeout after ${config.responseTimeoutInMillis}ms!!")
            return Result.Failure(RequestResponseFailureReason.ResponseTimeout(
                event = event,
                messageId = messageId,
                timeoutTime = config.responseTimeoutInMillis,
            ))
        } catch (e: Exception) {
            RtkLogger.error("Sockrates: exception in requestResponse", e)
            return Result.Failure(RequestResponseFailureReason.Other(event, messageId, e))
        } finally {
            // Runs on every outcome, so a timed-out or failed request leaves no listener behind.
            unsubscribe(event, listener)
        }
    }

    fun subscribe(event: Int, eventListener: SockratesEventListener) {
        eventMulticaster.addListener(event, eventListener)
    }

    fun unsubscribe(event: Int, eventListener: SockratesEventListener) {
        eventMulticaster.removeListener(event, eventListener)
    }

    /**
     * While a reconnection loop runs, readyState can be CLOSED with reconnecting true, and this
     * check lets disconnect go on to stop it.
     */
    suspend fun disconnect() {
        if (readyState == WebSocketReadyState.CLOSED && !reconnecting) {
            // Already disconnected
            return
        }

        if (readyState == WebSocketReadyState.CLOSING) {
            // Already in the process of disconnecting
            return
        }

        reconnecting = false
        readyState = WebSocketReadyState.CLOSING

        RtkLogger.debug("Sockrates: Closing websocket session...")

        // Cancel all pending jobs
        scope.coroutineContext.cancelChildren()

        val closeReason = CloseReason(CloseReason.Codes.NORMAL, "Connection closed by client")
        // readyState is CLOSING here, so a read error caused by this close makes
        // onExceptionWhileReadingSocket return early instead of reconnecting.
        wsSession?.close(closeReason)

        readyState = WebSocketReadyState.CLOSED
        RtkLogger.debug("Sockrates: Websocket session closed")

        runOnMain {
            wsListener?.onClose(this, closeReason.code, closeReason.message)
        }

        setAndEmitConnectionState(
            WebSocketConnectionState.Disconnected(closeReason.code, closeReason.message),
        )
    }

    /**
     * Removes every event subscriber; the connection and its state are left as they are.
     */
    fun clear() {
        eventMulticaster.clearAll()
    }

    /*
    ==================================
    ========= Internal methods =========
    ==================================
     */

    internal suspend fun handleBinaryFrame(
        frame: Frame.Binary,
        wsListener: SockratesWSListener?,
    ) {
        // Decoding comes before any callback, so a frame that fails to decode reaches no listener.
        val socketMessage = decode(frame.readBytes())

        // One main-thread block delivers, in order, the raw bytes, the decoded message, then the
        // event subscribers.
        runOnMain {
            wsListener?.onMessage(
                sockrates = this@Sockrates,
                message = WebSocketMessage.Binary(frame.readBytes()),
            )
            wsListener?.onMessage(
                sockrates = this@Sockrates,
                message = socketMessage,
            )

            notifyEventSubscribers(socketMessage)
        }
    }

    internal suspend fun handleTextFrame(
        frame: Frame.Text,
        wsListener: SockratesWSListener?,
    ) {
        // Only a text frame equal to the ping string counts as a ping; every other text goes to
        // the listener.
        if (frame.isCustomPing) {
            handleCustomPing()
        } else {
            runOnMain {
                wsListener?.onMessage(
                    sockrates = this@Sockrates,
                    message = WebSocketMessage.Text(text = frame.readText()),
                )
            }
        }
    }

    /**
     * A server close goes straight to CLOSED and emits Disconnected; no reconnection is started
     * from here.
     */
    internal suspend fun handleCloseFrame(
        frame: Frame.Close,
        wsListener: SockratesWSListener?,
    ) {
        readyState = WebSocketReadyState.CLOSED
        val closeReason =
            frame.readReason() ?: CloseReason(
                CloseReason.Codes.GOING_AWAY,
                "Connection closed by server.",
            )

        runOnMain {
            wsListener?.onClose(
                sockrates = this@Sockrates,
                code = closeReason.code,
                reason = closeReason.message,
            )
        }

        setAndEmitConnectionState(
            WebSocketConnectionState.Disconnected(closeReason.code, closeReason.message),
        )
    }

    /**
     * Each ping cancels the running timer, answers with a pong and rearms, so the timer fires only
     * if no ping arrives within pingTimeoutInMillis, e.g. pings every 20000 ms never trip a 25000
     * ms timeout.
     */
    private suspend fun handleCustomPing() {
        clearPingTimeout()

        sendCustomPongMessage()

        if (shouldSetPingTimeout(config)) {
            setPingTimeout(config.pingTimeoutInMillis)
        }
    }

    /**
     * The configuration flag alone decides whether a ping timer is armed.
     */
    private fun shouldSetPingTimeout(config: SockratesConfiguration): Boolean {
        return config.disconnectOnPingTimeout
    }

    /**
     * The timer's callback launches a second job kept in reconnectionJob, so clearPingTimeout can
     * cancel work already started after expiry.
     */
    private fun setPingTimeout(timeoutInMillis: Long) {
        try {
            pingTimeoutJob = setTimeout(timeoutInMillis) {
                reconnectionJob = scope.launch(block = SockratesSetPingTimeoutClosure1x1(this))
            }
        } catch (e: Exception) {
            RtkLogger.error("Sockrates: Ping timeout exception", e)
        }
    }

    /**
     * Returns if any close is already done or under way, so it never closes twice.
     */
    internal suspend fun disconnectOnPingTimeout() {
        if (readyState == WebSocketReadyState.CLOSED || readyState == WebSocketReadyState.CLOSING) {
            return
        }

        readyState = WebSocketReadyState.CLOSING

        RtkLogger.warn("Sockrates: Closing websocket session on Ping timeout...")

        // Only the read loop is cancelled here, not every scope child as in disconnect.
        readMessagesJob?.cancel()

        wsSession?.close(CloseReason(CLOSE_CODE_PING_TIMEOUT, CLOSE_REASON_PING_TIMEOUT))

        readyState = WebSocketReadyState.CLOSED

        RtkLogger.debug("Sockrates: Websocket session closed on Ping timeout!")

        runOnMain {
            wsListener?.onClose(
                this@Sockrates,
                CLOSE_CODE_PING_TIMEOUT,
                CLOSE_REASON_PING_TIMEOUT,
            )
        }

        setAndEmitConnectionState(
            WebSocketConnectionState.Disconnected(
                CLOSE_CODE_PING_TIMEOUT,
                CLOSE_REASON_PING_TIMEOUT,
            ),
        )
    }

    /**
     * The early return guarantees at most one reconnection loop at a time.
     */
    internal suspend fun tryReconnection() {
        if (connected || reconnecting) return

        reconnecting = true

        setAndEmitConnectionState(WebSocketConnectionState.Reconnecting)

        // Ends when an attempt connects or attemptsTillNow reaches maxReconnectionAttempts; each
        // failed attempt waits the next backoff delay first.
        while (shouldTryReconnection()) {
            try {
                wsSession = reconnectInternal()
            } catch (e: CancellationException) {
                throw e // let caller determine if coroutine should be cancelled
            } catch (e: Exception) {
                delay(backoff.nextBackoffMillis())
            }
        }

        reconnecting = false

        // On success this repeats connect's setup (reset backoff, rearm ping, restart read loop)
        // but sends no onOpen; the listener sees Reconnected instead.
        if (connected) {
            backoff.reset()

            clearPingTimeout()
            if (shouldSetPingTimeout(config)) {
                setPingTimeout(config.pingTimeoutInMillis)
            }

            wsSession?.let {
                readMessagesJob = it.readIncomingMessages(wsListener)
            }

            setAndEmitConnectionState(WebSocketConnectionState.Reconnected)
        } else {
            setAndEmitConnectionState(WebSocketConnectionState.ReconnectFailed)
        }
    }

    /**
     * The reconnecting check keeps connect's retries from running alongside the reconnection loop.
     */
    private val shouldRetryConnection: Boolean
        get() = this.config.retryConnectionOnFailure && shouldTryReconnection() && !reconnecting

    private fun shouldTryReconnection(): Boolean {
        return backoff.attemptsTillNow < config.maxReconnectionAttempts && !connected
    }

    /**
     * Emits the attempt count before trying and again on failure, then rethrows so the loop
     * applies the backoff delay.
     */
    private suspend fun reconnectInternal(): DefaultClientWebSocketSession? {
        try {
            setAndEmitConnectionState(
                WebSocketConnectionState.AttemptingReconnect(backoff.attemptsTillNow),
            )

            return connectInternal()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            RtkLogger.warn("Sockrates: reconnection exception", e)
            setAndEmitConnectionState(
                WebSocketConnectionState.ReconnectAttemptFailed(backoff.attemptsTillNow),
            )
            throw e
        }
    }

    private fun clearPingTimeout() {
        if (pingTimeoutJob?.isActive == true) pingTimeoutJob?.cancel()

        if (reconnectionJob?.isActive == true) {
            reconnectionJob?.cancel()
        }
    }

    /**
     * Goes through the plain text send, so there is no connected check.
     */
    internal suspend fun sendCustomPongMessage() {
        send(CUSTOM_PONG_MESSAGE)
    }

    /**
     * Only listeners registered for this message's event number are called.
     */
    private fun notifyEventSubscribers(socketMessage: SocketMessage) {
        eventMulticaster.multicastEvent(event = socketMessage.event) {
            it.onEvent(
                sockrates = this,
                event = socketMessage.event,
                message = socketMessage,
            )
        }
    }

    internal fun encode(socketMessage: SocketMessage): ByteArray {
        return SocketMessage.ADAPTER.encode(socketMessage)
    }

    private fun decode(message: ByteArray): SocketMessage {
        return SocketMessage.ADAPTER.decode(message)
    }

    /**
     * Suspends the caller until the block has run on the main dispatcher, so callbacks and state
     * changes are seen in the order they are issued.
     */
    internal suspend fun runOnMain(block: () -> Unit) {
        withContext(Dispatchers.Main, SockratesRunOnMainClosure2(block))
    }

    @Throws(CancellationException::class)
    private fun setTimeout(timeoutInMillis: Long, onTimeout: () -> Unit): Job {
        // The returned Job lets clearPingTimeout cancel the timer before it fires.
        return scope.launch(block = SockratesSetTimeoutClosure(timeoutInMillis, onTimeout))
    }

    internal suspend fun setAndEmitConnectionState(connectionState: WebSocketConnectionState) {
        // Stored before dispatch; the listener reads the field when the block runs on the main
        // thread.
        this.connectionState = connectionState

        runOnMain { wsListener?.onConnectionStateChanged(this, this.connectionState) }
    }

    /** Notify User and trigger reconnect if this call was received when connection is not already closing */
    internal suspend fun onExceptionWhileReadingSocket(
        exception: Exception,
        wsListener: SockratesWSListener?,
    ) {
        // Deliberate closes set CLOSING or CLOSED before closing the session, so errors they cause
        // end here without reconnecting.
        if (readyState == WebSocketReadyState.CLOSING || readyState == WebSocketReadyState.CLOSED) return

        RtkLogger.info("Sockrates: Detected disconnection! Trying to reconnect..")

        clearPingTimeout()

        val closeReason =
            CloseReason(
                CloseReason.Codes.GOING_AWAY,
                "Detected disconnection! Trying to reconnect...",
            )
        // CLOSING is set before closing so that errors raised by this close return at the guard
        // above.
        readyState = WebSocketReadyState.CLOSING

        wsSession?.close(closeReason)
        readyState = WebSocketReadyState.CLOSED

        runOnMain {
            wsListener?.onError(sockrates = this@Sockrates, exception = exception)
        }

        setAndEmitConnectionState(
            WebSocketConnectionState.Disconnected(closeReason.code, closeReason.message),
        )

        // Without autoReconnect the socket stays Disconnected until connect is called again.
        if (!config.autoReconnect) return

        // Runs inline, so this call suspends until reconnection succeeds or gives up.
        tryReconnection()
    }

    companion object {
        /**
         * Ping and pong are single-character text frames compared by exact equality.
         */
        private const val CUSTOM_PING_MESSAGE = "2"
        private const val CUSTOM_PONG_MESSAGE = "3"
        /**
         * Falls in the 3000–3999 range RFC 6455 leaves to libraries and applications.
         */
        private const val CLOSE_CODE_PING_TIMEOUT: Short = 3002
        private const val CLOSE_REASON_PING_TIMEOUT = "Ping timeout"

        /**
         * Reads the frame's text on every access.
         */
        private val Frame.Text.isCustomPing: Boolean
            get() = readText() == CUSTOM_PING_MESSAGE
    }
}
