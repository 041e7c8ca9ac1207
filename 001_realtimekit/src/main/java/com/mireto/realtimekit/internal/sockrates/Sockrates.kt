/*
 * Keeps one Ktor WebSocket client connection and tracks its ready state, reconnect flag and
 * reported connection state. connect opens the session and may retry under backoff. It then starts
 * the ping timers and a read job, and the handle* methods get incoming frames from that job. Reads
 * that fail, ping timeouts and server closes each move the state to CLOSED, and auto-reconnect may
 * then call tryReconnection. Listener callbacks run on Dispatchers.Main. Event listeners are keyed
 * by event number, and requestResponse matches each reply to its request through a temporary
 * listener.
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
import kotlin.time.Duration
import kotlin.time.TimeSource
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * Every background job runs in one supervised scope, so disconnect can stop them all at once with
 * cancelChildren, and the backoff is shared by connect's retry loop and tryReconnection.
 */
@Suppress("TooManyFunctions")
internal class Sockrates(
    private val url: String,
    private val config: SockratesConfiguration = SockratesConfiguration(),
    internal val backoff: Backoff = ExponentialBackoff(addJitter = true),
) {
    /**
     * Ktor HttpClient with the WebSockets plugin installed, which webSocketSession needs; the
     * engine comes from whatever Ktor engine is on the classpath.
     */
    private val wsClient = HttpClient {
        install(WebSockets)
    }

    /**
     * Replaced on every connect call; every callback on it goes through runOnMain.
     */
    private var wsListener: SockratesWSListener? = null
    private var wsSession: DefaultClientWebSocketSession? = null

    /**
     * Starts CLOSED, so connect is allowed on a new instance. connectInternal moves it to
     * CONNECTING and then OPEN or CLOSED, and the close paths move it to CLOSING and then CLOSED.
     */
    private var readyState: WebSocketReadyState = WebSocketReadyState.CLOSED
    private var connectionState: WebSocketConnectionState = WebSocketConnectionState.Disconnected(
        code = CloseReason.Codes.NORMAL.code.toInt(),
        reason = "Client has not started connection yet",
    )
    /**
     * True only while tryReconnection's loop runs; connect refuses to start while it is set, and
     * disconnect clears it.
     */
    private var reconnecting: Boolean = false

    private val eventMulticaster: EventMulticaster<Int, SockratesEventListener> = EventMulticaster()
    /**
     * With a SupervisorJob, one child that fails does not cancel the scope or its other jobs.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    /**
     * Volatile so a mark written by one coroutine thread is seen by logDisconnect on another.
     */
    @kotlin.concurrent.Volatile
    private var connectionOpenedAt: TimeSource.Monotonic.ValueTimeMark? = null

    /**
     * Tracked so they can be cancelled one by one; disconnect also cancels them all through scope.
     */
    private var readMessagesJob: Job? = null
    private var pingTimeoutJob: Job? = null
    private var reconnectionJob: Job? = null
    private var clientInitiatedPingJob: Job? = null

    val connected: Boolean
        get() = readyState == WebSocketReadyState.OPEN

    /**
     * Needs both config flags, attempts left under the backoff and no reconnect loop running; for
     * example with max 5 attempts and attemptsTillNow 5, connect stops retrying.
     */
    private val shouldRetryConnection: Boolean
        get() = config.autoReconnect &&
            config.retryConnectionOnFailure &&
            shouldTryReconnection() &&
            !reconnecting

    /**
     * Loops over connection attempts until one succeeds, a guard or an invalid URL returns a
     * failure, or shouldRetryConnection says to stop. Cancellation is rethrown after ConnectFailed
     * is reported.
     */
    suspend fun connect(wsListener: SockratesWSListener): Result<Unit, ConnectFailureReason> {
        var result: Result<Unit, ConnectFailureReason>

        while (true) {
            when {
                readyState == WebSocketReadyState.OPEN ->
                    return Result.Failure(
                        ConnectFailureReason.SocketAlreadyConnected(url),
                    )

                // A running reconnect loop counts as connecting even while readyState is CLOSED
                // between its attempts.
                readyState == WebSocketReadyState.CONNECTING || reconnecting ->
                    return Result.Failure(
                        ConnectFailureReason.SocketAlreadyConnecting(url),
                    )

                readyState == WebSocketReadyState.CLOSING ->
                    return Result.Failure(
                        ConnectFailureReason.SocketClosing(url),
                    )
                else -> {
                    // The listener is stored before the attempt, so state changes during
                    // connecting already reach it.
                    this.wsListener = wsListener
                    result = try {
                        RtkLogger.debug("Sockrates: connecting..")
                        // Returns only with readyState OPEN; on failure connectInternal has
                        // already reset it to CLOSED.
                        wsSession = connectInternal()

                        // Any ping timeout left from an earlier session is cancelled before a new
                        // one is armed, so an old timer can't close the new session.
                        clearPingTimeout()
                        if (shouldSetPingTimeout(config)) {
                            setPingTimeout(config.pingTimeout)
                        }
                        // The session is open before pings start, because the ping loop sends only
                        // while connected is true.
                        startClientInitiatedPingInterval()

                        wsSession?.let { session ->
                            readMessagesJob = readIncomingMessages(session, wsListener)
                        }
                        RtkLogger.debug("Sockrates: connected")
                        // The open time is marked here so logDisconnect can report how long this
                        // session lasted.
                        connectionOpenedAt = TimeSource.Monotonic.markNow()
                        backoff.reset()
                        // onOpen runs before Connected is emitted, so listeners see the open
                        // callback first.
                        runOnMain { this.wsListener?.onOpen(this) }
                        setAndEmitConnectionState(WebSocketConnectionState.Connected)

                        return Result.Success(Unit)
                    } catch (e: CancellationException) {
                        RtkLogger.error("Sockrates: error while connecting:", e)
                        setAndEmitConnectionState(WebSocketConnectionState.ConnectFailed)
                        throw e
                    } catch (e: ResponseException) {
                        RtkLogger.error("Sockrates: error while connecting: ${e.response.status.value}", e)
                        // An HTTP error response becomes a failure value and reports ConnectFailed;
                        // the loop below may still retry it.
                        setAndEmitConnectionState(WebSocketConnectionState.ConnectFailed)
                        Result.Failure(
                            ConnectFailureReason.ConnectionError(
                                url = url,
                                cause = e,
                            ),
                        )
                    } catch (e: URLParserException) {
                        // A bad URL returns at once with no delay or retry, since retrying the
                        // same URL can't succeed.
                        RtkLogger.error("Sockrates: error while connecting: Invalid WS URL", e)
                        setAndEmitConnectionState(WebSocketConnectionState.ConnectFailed)
                        return Result.Failure(
                            ConnectFailureReason.InvalidWebSocketUrl(url = url),
                        )
                    } catch (e: Exception) {
                        RtkLogger.error("Sockrates: error while connecting", e)
                        val failure: Result<Unit, ConnectFailureReason> = Result.Failure(
                            ConnectFailureReason.ConnectionError(
                                url = url,
                                cause = e,
                            ),
                        )
                        setAndEmitConnectionState(WebSocketConnectionState.ConnectFailed)
                        failure
                    }

                    // The delay comes before the retry check, so with retries on even the last
                    // failed attempt waits one backoff period before it returns.
                    if (config.retryConnectionOnFailure) {
                        delay(backoff.nextBackoffDuration())
                    }

                    // The latest failure is returned once retries are off, attempts run out or a
                    // reconnect loop has started.
                    if (!shouldRetryConnection) {
                        return result
                    }
                }
            }
        }
    }

    /**
     * Sets readyState on both paths and emits Connecting before the handshake; exceptions are
     * rethrown to the caller.
     */
    private suspend fun connectInternal(): DefaultClientWebSocketSession {
        readyState = WebSocketReadyState.CONNECTING
        setAndEmitConnectionState(WebSocketConnectionState.Connecting)
        return try {
            wsClient.webSocketSession(url).also {
                readyState = WebSocketReadyState.OPEN
            }
        } catch (e: Exception) {
            readyState = WebSocketReadyState.CLOSED
            throw e
        }
    }

    /**
     * Starts the read job in scope and returns it, so callers can keep it in readMessagesJob and
     * cancel it.
     */
    internal suspend fun readIncomingMessages(
        wsSession: DefaultClientWebSocketSession,
        wsListener: SockratesWSListener?
    ) = scope.launch(block = SockratesReadIncomingMessagesClosure2(wsSession, this, wsListener))

    /**
     * Sends nothing when no session has been made; the raw text and binary overloads don't check
     * readyState.
     */
    suspend fun send(message: String) {
        wsSession?.send(Frame.Text(message))
    }

    suspend fun send(message: ByteArray) {
        wsSession?.send(Frame.Binary(true, message))
    }

    /**
     * When connected, the send runs under scope's context and returns its result. Otherwise it
     * returns SocketNotConnected without touching the session.
     */
    suspend fun send(
        event: Int,
        messageId: String? = null,
        payload: ByteArray? = null,
    ): Result<Unit, SendFailureReason> {
        if (connected) {
            // Because scope's job is in this context, disconnect's cancelChildren also cancels a
            // send that is still running.
            return withContext(
                scope.coroutineContext,
                SockratesSendClosure4(event, messageId, payload, this),
            )
        } else {
            return Result.Failure(
                SendFailureReason.SocketNotConnected(
                    event = event,
                    messageId = messageId,
                ),
            )
        }
    }

    /**
     * Sends one event and waits up to responseTimeout for the matching reply, which the temporary
     * listener passes on through resultDeferred.
     */
    suspend fun requestResponse(
        event: Int,
        messageId: String? = null,
        payload: ByteArray? = null,
    ): Result<SocketMessage, RequestResponseFailureReason> {
        if (connected) {
            // The deferred is parented to scope's job, so disconnect's cancelChildren cancels any
            // request still waiting.
            val resultDeferred = CompletableDeferred<SocketMessage>(
                scope.coroutineContext.job,
            )

            // With no messageId, the fixed key "abcd" is both sent and used for matching, while
            // failure reasons still carry the caller's messageId, which may be null.
            val key = messageId ?: "abcd"
            val listener = SockratesRequestResponseResponseListenerClosure(key, this, resultDeferred)
            // The listener is subscribed before the send, so a reply that comes back at once is
            // not missed.
            subscribe(event, listener)

            // The send result is not checked; a failed send shows up only as a timeout.
            send(event, key, payload)

            return try {
                // TimeoutCancellationException is caught before the catch-all so a timeout maps to
                // ResponseTimeout; any other exception, cancellation included, becomes Other.
                withTimeout(config.responseTimeout, SockratesRequestResponseClosure2(resultDeferred))
            } catch (e: TimeoutCancellationException) {
                RtkLogger.error("Sockrates: requestResponse timeout after ${config.responseTimeout}!!")
                Result.Failure(
                    RequestResponseFailureReason.ResponseTimeout(
                        event = event,
                        messageId = messageId,
                        timeout = config.responseTimeout,
                    ),
                )
            } catch (e: Exception) {
                RtkLogger.error("Sockrates: exception in requestResponse", e)
                Result.Failure(
                    RequestResponseFailureReason.Other(
                        event = event,
                        messageId = messageId,
                        cause = e,
                    ),
                )
            } finally {
                // The listener is removed on every exit path, so repeated requests don't pile up
                // subscribers.
                unsubscribe(event, listener)
            }
        } else {
            return Result.Failure(
                RequestResponseFailureReason.SocketNotConnected(event = event, messageId = messageId),
            )
        }
    }

    fun subscribe(event: Int, eventListener: SockratesEventListener) {
        eventMulticaster.addListener(event, eventListener)
    }

    fun unsubscribe(event: Int, eventListener: SockratesEventListener) {
        eventMulticaster.removeListener(event, eventListener)
    }

    /**
     * Does nothing when already closing, or when closed with no reconnect loop. When a reconnect
     * loop is running, this stops it even though readyState is CLOSED.
     */
    suspend fun disconnect() {
        if (readyState == WebSocketReadyState.CLOSED && !reconnecting) {
            return
        }

        if (readyState == WebSocketReadyState.CLOSING) {
            return
        }

        // reconnecting is cleared before the scope's children are cancelled, so the cancelled
        // reconnect loop doesn't leave connect blocked.
        reconnecting = false
        clearClientInitiatedPingInterval()
        readyState = WebSocketReadyState.CLOSING
        RtkLogger.debug("Sockrates: Closing websocket session...")

        // Cancels every job in scope, including the read, ping-timeout, reconnect and
        // ping-interval jobs and any send or request still waiting.
        scope.coroutineContext.cancelChildren()
        val closeReason = CloseReason(CloseReason.Codes.NORMAL, "Connection closed by client")
        wsSession?.close(closeReason)
        readyState = WebSocketReadyState.CLOSED
        logDisconnect(
            trigger = "client_close",
            closeCode = closeReason.code.toInt(),
            closeReason = closeReason.message,
        )
        // onClose runs before Disconnected is emitted, the same order as the other close paths.
        runOnMain { wsListener?.onClose(this, closeReason.code.toInt(), closeReason.message) }
        setAndEmitConnectionState(
            WebSocketConnectionState.Disconnected(
                code = closeReason.code.toInt(),
                reason = closeReason.message,
            ),
        )
    }

    /**
     * Removes every event subscriber but leaves the connection and the WebSocket listener as they
     * are.
     */
    fun clear() {
        eventMulticaster.clearAll()
    }

    /**
     * Logs every disconnect at error level with its attributes. It clears connectionOpenedAt, so
     * only the first log after an open gets a duration; a session opened 1500 ms earlier reports
     * connection_duration_ms "1500".
     */
    private fun logDisconnect(
        trigger: String,
        closeCode: Int,
        closeReason: String,
        exception: Exception? = null,
    ) {
        val durationMs = connectionOpenedAt?.elapsedNow()?.inWholeMilliseconds
        connectionOpenedAt = null
        val attributes = buildMap {
            put("metric", "sockrates.disconnect")
            put("trigger", trigger)
            put("close_code", closeCode.toString())
            put("close_reason", closeReason)
            durationMs?.let { put("connection_duration_ms", it.toString()) }
        }
        if (exception != null) {
            RtkLogger.error("Sockrates: disconnected ($trigger, code=$closeCode)", attributes, exception)
        } else {
            RtkLogger.error("Sockrates: disconnected ($trigger, code=$closeCode)", attributes)
        }
    }

    /**
     * Decodes with the SocketMessage adapter before switching to Main. On Main, the listener gets
     * the raw bytes first, then the decoded message, and then event subscribers keyed by its event
     * number.
     */
    internal suspend fun handleBinaryFrame(frame: Frame.Binary, wsListener: SockratesWSListener?) {
        val socketMessage = decode(frame.readBytes())

        runOnMain {
            wsListener?.onMessage(this@Sockrates, WebSocketMessage.Binary(frame.readBytes()))
            wsListener?.onMessage(this@Sockrates, socketMessage)

            notifyEventSubscribers(socketMessage)
        }
    }

    /**
     * Pong is checked before ping, and any text that matches neither is sent to the listener as a
     * text message.
     */
    internal suspend fun handleTextFrame(frame: Frame.Text, wsListener: SockratesWSListener?) {
        when {
            frame.isCustomPong() -> {
                RtkLogger.debug("Sockrates: Received pong from server")
            }

            frame.isCustomPing() -> {
                // A server ping is always answered with a pong; the timeout is rearmed only when
                // ping timeouts are on.
                handleCustomPing()
            }

            else ->
                runOnMain { wsListener?.onMessage(this@Sockrates, WebSocketMessage.Text(frame.readText())) }
        }
    }

    /**
     * The close reason comes from the server's close frame, with GOING_AWAY when the frame carries
     * none. Jobs in scope are not cancelled on this path.
     */
    internal suspend fun handleCloseFrame(frame: Frame.Close, wsListener: SockratesWSListener?) {
        readyState = WebSocketReadyState.CLOSED

        val closeReason = frame.readReason()
            ?: CloseReason(CloseReason.Codes.GOING_AWAY, "Connection closed by server.")

        logDisconnect(
            trigger = "server_close",
            closeCode = closeReason.code.toInt(),
            closeReason = closeReason.message,
        )
        runOnMain { wsListener?.onClose(this, closeReason.code.toInt(), closeReason.message) }
        setAndEmitConnectionState(
            WebSocketConnectionState.Disconnected(
                code = closeReason.code.toInt(),
                reason = closeReason.message,
            ),
        )
    }

    /**
     * The old timeout is cleared before the pong is sent, so a server that keeps pinging keeps
     * pushing back the ping-timeout disconnect.
     */
    private suspend fun handleCustomPing() {
        clearPingTimeout()
        sendCustomPongMessage()

        if (shouldSetPingTimeout(config)) {
            setPingTimeout(config.pingTimeout)
        }
    }

    private fun shouldSetPingTimeout(config: SockratesConfiguration): Boolean {
        return config.disconnectOnPingTimeout
    }

    /**
     * Arms a one-shot timer in scope. When it fires, the job it launches is stored in
     * reconnectionJob only when autoReconnect is on, so only that job can later be cancelled by
     * clearPingTimeout.
     */
    private fun setPingTimeout(timeout: Duration) {
        try {
            pingTimeoutJob =
                setTimeout(timeout) {
                    if (config.autoReconnect) {
                        reconnectionJob =
                            scope.launch(block = SockratesSetPingTimeoutClosure1x1(this))
                    } else {
                        scope.launch(block = SockratesSetPingTimeoutClosure1x2(this))
                    }
                }
        } catch (e: Exception) {
            RtkLogger.error("Sockrates: Ping timeout exception", e)
        }
    }

    /**
     * Returns early when already closing or closed, so it can't race a client or server close.
     * Only the read job is cancelled, unlike disconnect, which cancels every child of scope.
     */
    internal suspend fun disconnectOnPingTimeout() {
        if (readyState == WebSocketReadyState.CLOSED || readyState == WebSocketReadyState.CLOSING) {
            return
        }

        clearClientInitiatedPingInterval()
        readyState = WebSocketReadyState.CLOSING

        RtkLogger.warn("Sockrates: Closing websocket session on Ping timeout...")

        readMessagesJob?.cancel()

        wsSession?.close(CloseReason(CLOSE_CODE_PING_TIMEOUT, CLOSE_REASON_PING_TIMEOUT))
        readyState = WebSocketReadyState.CLOSED
        logDisconnect(
            trigger = "ping_timeout",
            closeCode = CLOSE_CODE_PING_TIMEOUT.toInt(),
            closeReason = CLOSE_REASON_PING_TIMEOUT,
        )
        runOnMain { wsListener?.onClose(this, CLOSE_CODE_PING_TIMEOUT.toInt(), CLOSE_REASON_PING_TIMEOUT) }
        setAndEmitConnectionState(
            WebSocketConnectionState.Disconnected(
                code = CLOSE_CODE_PING_TIMEOUT.toInt(),
                reason = CLOSE_REASON_PING_TIMEOUT,
            ),
        )
    }

    /**
     * The guard stops a second loop from starting while connected or while one loop already runs.
     */
    internal suspend fun tryReconnection() {
        if (connected || reconnecting) {
            return
        }

        reconnecting = true
        setAndEmitConnectionState(WebSocketConnectionState.Reconnecting)

        // The loop ends when an attempt opens the session (connectInternal sets OPEN, so connected
        // turns true) or when backoff.attemptsTillNow reaches maxReconnectionAttempts.
        while (shouldTryReconnection()) {
            try {
                // Each reconnect replaces the session field, so send and disconnect then use the
                // new one.
                val reconnectedSession = reconnectInternal()
                wsSession = reconnectedSession
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Cancellation is rethrown above, so disconnect stops the loop; any other failure
                // waits one backoff period before the next try.
                delay(backoff.nextBackoffDuration())
            }
        }

        // Cleared before the outcome is reported, so connect is allowed again whether or not the
        // reconnect worked.
        reconnecting = false
        if (connected) {
            // Backoff restarts after a successful reconnect, so later failures begin again
            // from the shortest delay.
            backoff.reset()
            clearPingTimeout()
            if (shouldSetPingTimeout(config)) {
                setPingTimeout(config.pingTimeout)
            }
            startClientInitiatedPingInterval()

            wsSession?.let { session ->
                readMessagesJob = readIncomingMessages(session, wsListener)
            }
        } else {
            setAndEmitConnectionState(WebSocketConnectionState.ReconnectFailed)
            return
        }

        // Marked only after a successful reconnect, and Reconnected is emitted last, after the
        // pings and the read job have started.
        connectionOpenedAt = TimeSource.Monotonic.markNow()
        setAndEmitConnectionState(WebSocketConnectionState.Reconnected)
    }

    /**
     * For example, with attemptsTillNow 2 and maxReconnectionAttempts 5 while disconnected, it
     * returns true; once connected, it is false whatever the count.
     */
    private fun shouldTryReconnection(): Boolean =
        backoff.attemptsTillNow < config.maxReconnectionAttempts && !connected

    private suspend fun reconnectInternal(): DefaultClientWebSocketSession {
        return try {
            // The attempt number is read before connecting, so AttemptingReconnect and
            // ReconnectAttemptFailed show the backoff's count as it stood at each point.
            setAndEmitConnectionState(WebSocketConnectionState.AttemptingReconnect(backoff.attemptsTillNow))
            connectInternal()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            RtkLogger.warn("Sockrates: reconnection exception", e)
            setAndEmitConnectionState(
                WebSocketConnectionState.ReconnectAttemptFailed(attemptNumber = backoff.attemptsTillNow),
            )
            throw e
        }
    }

    /**
     * Also cancels any reconnect job launched by an earlier ping timeout, so a later ping or
     * connect can stop a pending reconnect.
     */
    private fun clearPingTimeout() {
        pingTimeoutJob?.let {
            if (it.isActive) {
                it.cancel()
            }
        }
        reconnectionJob?.let {
            if (it.isActive) {
                it.cancel()
            }
        }
    }

    /**
     * Cancels the previous loop first, so repeated connects or reconnects never run two ping loops
     * at once.
     */
    private fun startClientInitiatedPingInterval() {
        clearClientInitiatedPingInterval()
        if (!config.clientInitiatedPings) return
        clientInitiatedPingJob = scope.launch {
            // Each turn waits the full interval before sending, so with a 25 s interval the first
            // ping goes out 25 s after start, and turns while disconnected send nothing.
            while (isActive) {
                delay(config.clientInitiatedPingInterval)
                if (connected) {
                    RtkLogger.debug("Sockrates: Sending client-initiated ping")
                    send(CUSTOM_PING_MESSAGE)
                }
            }
        }
    }

    private fun clearClientInitiatedPingInterval() {
        clientInitiatedPingJob?.let {
            if (it.isActive) {
                it.cancel()
            }
        }
        clientInitiatedPingJob = null
    }

    internal suspend fun sendCustomPongMessage() {
        send(CUSTOM_PONG_MESSAGE)
    }

    /**
     * Only listeners registered for the message's event number are called.
     */
    private fun notifyEventSubscribers(socketMessage: SocketMessage) {
        eventMulticaster.multicastEvent(socketMessage.event) {
            onEvent(this@Sockrates, socketMessage.event, socketMessage)
        }
    }

    /**
     * Both encode and decode use the generated protobuf ADAPTER on SocketMessage.
     */
    internal fun encode(socketMessage: SocketMessage): ByteArray {
        return SocketMessage.ADAPTER.encode(socketMessage)
    }

    private fun decode(message: ByteArray): SocketMessage {
        return SocketMessage.ADAPTER.decode(message)
    }

    /**
     * Suspends the caller until the block has run on Dispatchers.Main, so the listener callbacks
     * keep the order they were sent in.
     */
    internal suspend fun runOnMain(block: () -> Unit) {
        withContext(Dispatchers.Main, SockratesRunOnMainClosure2(block))
    }

    /**
     * Launches in scope and returns the job, so the timer can be cancelled and disconnect's
     * cancelChildren stops it.
     */
    @Throws(CancellationException::class)
    private fun setTimeout(timeout: Duration, onTimeout: () -> Unit): Job {
        return scope.launch(block = SockratesSetTimeoutClosure(timeout, onTimeout))
    }

    /**
     * The listener reads the field when it runs on Main, so it sees the newest state even if
     * another coroutine changed it meanwhile.
     */
    internal suspend fun setAndEmitConnectionState(connectionState: WebSocketConnectionState) {
        this@Sockrates.connectionState = connectionState
        runOnMain { wsListener?.onConnectionStateChanged(this@Sockrates, this.connectionState) }
    }

    /**
     * Returns at once when a close is already under way or done, so closing the socket ourselves
     * doesn't report a second disconnect.
     */
    internal suspend fun onExceptionWhileReadingSocket(exception: Exception, wsListener: SockratesWSListener?) {
        if (readyState == WebSocketReadyState.CLOSING || readyState == WebSocketReadyState.CLOSED) {
            return
        }
        // Read once and used for both the close message and the choice to reconnect, so the two
        // always agree.
        val willReconnect = config.autoReconnect
        clearPingTimeout()
        val closeMessage = if (willReconnect) "Disconnected, attempting reconnection" else "Disconnected"
        val closeReason = CloseReason(CloseReason.Codes.GOING_AWAY, closeMessage)
        readyState = WebSocketReadyState.CLOSING
        wsSession?.close(closeReason)
        readyState = WebSocketReadyState.CLOSED
        logDisconnect(
            trigger = "read_exception",
            closeCode = closeReason.code.toInt(),
            closeReason = closeMessage,
            exception = exception,
        )
        runOnMain { wsListener?.onError(this@Sockrates, exception) }
        setAndEmitConnectionState(
            WebSocketConnectionState.Disconnected(
                code = closeReason.code.toInt(),
                reason = closeReason.message,
            ),
        )
        // Without auto-reconnect the flow ends at Disconnected; with it, tryReconnection runs in
        // this same coroutine, and its own guard blocks a second loop.
        if (!willReconnect) return

        tryReconnection()
    }

    companion object {
        private const val CUSTOM_PING_MESSAGE = "2"
        private const val CUSTOM_PONG_MESSAGE = "3"

        /**
         * Close code and reason used when a ping timeout closes the session, and also reported to
         * the listener and the log.
         */
        private const val CLOSE_CODE_PING_TIMEOUT = 3002.toShort()
        private const val CLOSE_REASON_PING_TIMEOUT = "Ping timeout"

        /**
         * Each check reads the whole frame text again and needs an exact match, so text with extra
         * whitespace is passed on as a normal message.
         */
        private fun Frame.Text.isCustomPing(): Boolean = readText() == CUSTOM_PING_MESSAGE

        private fun Frame.Text.isCustomPong(): Boolean = readText() == CUSTOM_PONG_MESSAGE
    }
}
