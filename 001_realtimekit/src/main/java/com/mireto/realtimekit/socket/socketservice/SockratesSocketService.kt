/*
 * Wraps a Sockrates WebSocket client as a SocketService for one meeting. The companion builds the
 * wss URL and random message IDs, init creates the client, and connect and send run client work on
 * workContext. Incoming messages reach listeners registered per event number through
 * notifyEventSubscribers, and connection changes reach listeners through
 * notifyConnectionStateListeners; listenersLock guards both collections, which are copied before
 * any callback runs. ResponseListener pairs a reply with a request by message ID and completes a
 * deferred with either the payload or an ErrorResponseException. refreshUrl replaces the client
 * for a new peer ID but does not connect it.
 */
package com.mireto.realtimekit.socket.socketservice

import com.mireto.realtimekit.internal.sockrates.Sockrates
import com.mireto.realtimekit.internal.sockrates.SockratesConfiguration
import com.mireto.realtimekit.internal.sockrates.SockratesEventListener
import com.mireto.realtimekit.internal.sockrates.WebSocketConnectionState
import com.mireto.realtimekit.observability.RtkLogger
import com.mireto.realtimekit.proto.SocketMessage
import com.mireto.realtimekit.utils.Result
import kotlin.concurrent.withLock
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.locks.ReentrantLock
import media.edge.ErrorResponse
import socket.api.ErrorMessage

/** An implementation of SocketService using Sockrates */
internal class SockratesSocketService(
    private val socketEdgeDomain: String,
    internal var peerId: String,
    private val meetingId: String,
    private val authToken: String,
    internal val defaultRequestTimeout: Duration = 20.toDuration(DurationUnit.SECONDS),
    private val workContext: CoroutineDispatcher = Dispatchers.Default,
) : SocketService {

    /**
     * SAME_PEER_RECONNECT_ATTEMPTS sets maxReconnectionAttempts for every client this class
     * builds, both in init and in refreshUrl.
     */
    companion object {
        private const val CLOUDFLARE_DOMAIN = "realtime.mireto.com"
        private const val SAME_PEER_RECONNECT_ATTEMPTS = 3
        private const val ALPHANUMERIC_CHARS = "0123456789abcdefghijklmnopqrstuvwxyz"

        /**
         * Builds the socket URL with a fixed set of query flags and appends oldPeerID and ping
         * only when asked, in that order. For example, oldPeerId "p1" with hasServerPings true
         * ends in "...&useStartSession=true&oldPeerID=p1&ping=true", while null and false leave
         * the base string unchanged. Values are inserted as given, without URL encoding.
         */
        private fun createSocketServiceUrl(
            socketEdgeDomain: String,
            peerId: String,
            meetingId: String,
            authToken: String,
            hasServerPings: Boolean,
            oldPeerId: String? = null,
        ): String {
            val stringBuilder = StringBuilder()
            stringBuilder.append(
                "wss://$socketEdgeDomain/ws?roomID=$meetingId&peerID=$peerId&authToken=$authToken&useMediaV2=true&joinWithDetails=true&useCfWorker=true&useStartSession=true",
            )

            if (oldPeerId != null) {
                stringBuilder.append("&oldPeerID=$oldPeerId")
            }

            if (hasServerPings) {
                stringBuilder.append("&ping=true")
            }

            return stringBuilder.toString()
        }

        /**
         * Draws 5 characters from the 36-character alphabet, which gives 36^5 = 60,466,176
         * possible suffixes per peer, for example "peerA-k3x9z". Suffixes are random rather than
         * sequential, so a repeat is possible but unlikely.
         */
        internal fun generateMessageId(peerId: String): String {
            val randomSuffix =
                (0 until 5)
                    .map {
                        ALPHANUMERIC_CHARS.random()
                    }.joinToString("")
            return "$peerId-$randomSuffix"
        }
    }

    private var url: String
    /**
     * A domain that contains the companion's fixed domain gets no server pings. Its URL omits
     * &ping=true, and its client is configured not to disconnect on a ping timeout.
     */
    private val hasServerPings: Boolean = !socketEdgeDomain.contains(CLOUDFLARE_DOMAIN)
    /**
     * refreshUrl reassigns this, so anything holding an earlier reference keeps using the old
     * client.
     */
    internal var wsClient: Sockrates

    /**
     * Listeners are keyed by event number, and each set ignores a second add of the same listener.
     * listenersLock guards this map together with connectionStateListeners.
     */
    private val activeEventListeners = hashMapOf<Int, MutableSet<SocketServiceEventListener>>()
    private val connectionStateListeners = mutableSetOf<SocketServiceConnectionStateListener>()

    private val listenersLock = ReentrantLock()

    override var onReconnectFailed: (() -> Unit)? = null

    /**
     * Builds the first URL without oldPeerID. The client configuration here is repeated in
     * refreshUrl, so a change to one must be made to both.
     */
    init {
        // do a better check to see if server pings are needed

        url =
            createSocketServiceUrl(
                socketEdgeDomain,
                peerId,
                meetingId,
                authToken,
                hasServerPings,
            )

        wsClient =
            Sockrates(
                url = url,
                config =
                    SockratesConfiguration(
                        maxReconnectionAttempts = SAME_PEER_RECONNECT_ATTEMPTS,
                        disconnectOnPingTimeout = hasServerPings,
                        retryConnectionOnFailure = false,
                    ),
            )
    }

    /**
     * Runs the client's connect on workContext. A Failure is logged and rethrown as a plain
     * Exception, so callers must catch it; a Success is only logged.
     */
    override suspend fun connect() {
        RtkLogger.debug("SockratesSocketService::connect::")

        withContext(workContext) {
            val result = wsClient.connect(SockratesSocketServiceConnectResultClosure2x1(this@SockratesSocketService))
            when (result) {
                is Result.Failure -> {
                    RtkLogger.error("SocketService::connect::failed ${result.value}")
                    throw Exception("SocketService::connect::failed ${result.value}")
                }

                is Result.Success -> {
                    RtkLogger.info("SocketService::connect::success")
                }
            }
        }
    }

    /**
     * Only disconnects the client; unlike clear(), it leaves every registered listener in place.
     */
    override suspend fun disconnect() {
        RtkLogger.info("SockratesSocketService::disconnect::")

        withContext(workContext) {
            wsClient.disconnect()
        }
    }

    /**
     * Empties both listener collections under the lock first, then clears the client outside it.
     * Anything that wants events afterwards must subscribe again.
     */
    override fun clear() {
        RtkLogger.info("SockratesSocketService::clear::")

        listenersLock.withLock {
            activeEventListeners.clear()
            connectionStateListeners.clear()
        }

        wsClient.clear()
    }

    // todo: better error handling on possible failures
    override suspend fun send(
        event: Int,
        payload: ByteArray?,
        messageId: String?,
    ) {
        // Failures are only logged, never thrown, so a caller cannot tell whether the message went
        // out. A null messageId gets a fresh ID built from the current peerId, which refreshUrl
        // may have changed.
        return withContext(workContext) {
            val id = messageId ?: generateMessageId(peerId)
            when (val result = wsClient.send(event, id, payload)) {
                is Result.Failure -> {
                    RtkLogger.error("SocketService::send event $event::failed ${result.value}")
                }

                else -> {}
            }
        }
    }

    /**
     * Serves one request and ignores every message whose ID differs from requestMessageId. For a
     * matching ID it completes responseDeferred: with an exception when the event is errorEvent or
     * 0xFFFF, and otherwise with the payload bytes, or null when the payload is absent. It does
     * not compare the event against any expected response event.
     */
    internal class ResponseListener(
        private val requestEvent: Int,
        private val requestMessageId: String,
        private val errorEvent: Int?,
        private val responseDeferred: CompletableDeferred<ByteArray?>,
        private val logger: RtkLogger,
    ) : SockratesEventListener {
        override fun onEvent(
            client: Sockrates?,
            event: Int,
            message: SocketMessage,
        ) {
            // Check if message matches our expected response
            if (message.id != requestMessageId) {
                return // Not our response, keep waiting
            }

            // Extract payload bytes
            val responsePayload = message.payload

            // Check if error event is not null and if it matches
            if (errorEvent != null && event == errorEvent) {
                // Decodes the payload as ErrorResponse to keep its event_id and error_message. If
                // the payload is missing or cannot be decoded, it logs a warning and falls back to
                // an exception that carries only the event number.
                val error =
                    if (responsePayload != null) {
                        try {
                            val errorResponse = ErrorResponse.ADAPTER.decode(responsePayload)
                            ErrorResponseException(
                                errorResponse.event_id,
                                errorResponse.error_message,
                            )
                        } catch (e: Exception) {
                            logger.warn(
                                "SocketService.request::error response decoding failed",
                                mapOf(
                                    "event" to requestEvent.toString(),
                                    "errorEvent" to event.toString(),
                                ),
                            )
                            ErrorResponseException(event)
                        }
                    } else {
                        logger.warn(
                            "SocketService.request::error response payload is null",
                            mapOf(
                                "event" to requestEvent.toString(),
                                "errorEvent" to event.toString(),
                            ),
                        )
                        ErrorResponseException(event)
                    }

                // Returns here so the 0xFFFF check and the normal-response branch below are
                // skipped for this message.
                responseDeferred.completeExceptionally(error)
                return
            }

            // Check if it's an error event
            if (event == 0xFFFF) {
                // Attempt to decode as ErrorMessage
                val error =
                    if (responsePayload != null) {
                        try {
                            // For event 0xFFFF the payload is decoded as ErrorMessage instead, and
                            // only its message text is kept. A decoding error or a null payload
                            // yields an exception with just the event number.
                            val errorMessage = ErrorMessage.ADAPTER.decode(responsePayload)
                            ErrorResponseException(event, errorMessage.message)
                        } catch (e: Exception) {
                            logger.warn(
                                "SocketService.request::error response decoding failed",
                                mapOf(
                                    "event" to requestEvent.toString(),
                                ),
                            )
                            ErrorResponseException(event)
                        }
                    } else {
                        logger.warn(
                            "SocketService.request::error response payload is null",
                            mapOf(
                                "event" to requestEvent.toString(),
                            ),
                        )
                        ErrorResponseException(event)
                    }

                responseDeferred.completeExceptionally(error)
            } else {
                // Normal response
                responseDeferred.complete(responsePayload?.toByteArray())
            }
        }
    }

    /**
     * Passes every argument to SockratesSocketServiceRequestClosure2 and runs it on Dispatchers.IO
     * rather than on workContext. A null responseEvent, timeout or errorEvent is passed through
     * unchanged.
     */
    override suspend fun request(
        event: Int,
        payload: ByteArray?,
        messageId: String?,
        responseEvent: Int?,
        timeout: Duration?,
        errorEvent: Int?,
    ): ByteArray? =
        withContext(
            Dispatchers.IO,
            SockratesSocketServiceRequestClosure2(
                responseEvent,
                event,
                messageId,
                this,
                timeout,
                errorEvent,
                payload,
            ),
        )

    override fun subscribe(
        event: Int,
        listener: SocketServiceEventListener,
    ) {
        // Creates the per-event set on first use. The whole check-and-insert stays inside the
        // lock, so two concurrent subscribers to a new event cannot overwrite each other's set.
        listenersLock.withLock {
            var eventListeners = activeEventListeners[event]

            if (eventListeners == null) {
                eventListeners = mutableSetOf()
                activeEventListeners[event] = eventListeners
            }

            eventListeners.add(listener)
        }
    }

    override fun unsubscribe(
        event: Int,
        listener: SocketServiceEventListener,
    ) {
        listenersLock.withLock {
            // After its last listener leaves, an empty set stays in the map. Unsubscribing from an
            // event with no entry does nothing.
            activeEventListeners[event]?.remove(listener)
        }
    }

    /**
     * Copies the listeners under the lock and calls them outside it, so a listener can subscribe
     * or unsubscribe during its callback without a deadlock or a concurrent modification. An
     * exception from one listener is logged, and the remaining listeners still run.
     */
    internal fun notifyEventSubscribers(socketMessage: SocketMessage) {
        val eventListeners =
            listenersLock.withLock {
                activeEventListeners[socketMessage.event]?.toList()
            }

        if (eventListeners != null) {
            for (eventListener in eventListeners) {
                try {
                    eventListener.onEvent(
                        socketMessage.event,
                        socketMessage.id,
                        socketMessage.payload?.toByteArray(),
                    )
                } catch (e: Exception) {
                    RtkLogger.error(
                        "SocketService::notifyEventSubscribers::exception in listener code",
                        mapOf(
                            "event" to socketMessage.event.toString(),
                            "messageId" to
                                (socketMessage.id ?: "-"),
                            "exception" to (e.message ?: "-"),
                        ),
                    )
                }
            }
        }
    }

    /**
     * Set semantics apply: adding the same listener twice registers it once, and one remove drops
     * it.
     */
    override fun addConnectionStateListener(listener: SocketServiceConnectionStateListener) {
        listenersLock.withLock {
            connectionStateListeners.add(listener)
        }
    }

    override fun removeConnectionStateListener(listener: SocketServiceConnectionStateListener) {
        listenersLock.withLock {
            connectionStateListeners.remove(listener)
        }
    }

    override fun refreshUrl(
        peerId: String,
        oldPeerId: String?,
    ) {
        RtkLogger.info("SockratesSocketService::refreshUrl::$peerId oldPeerId=$oldPeerId")
        // Updated before the URL is rebuilt, so later send calls that pass no message ID use the
        // new peer.
        this.peerId = peerId
        // An old ID equal to the new one is dropped. For example, refreshUrl("a", "a") builds a
        // URL without oldPeerID, while refreshUrl("b", "a") appends &oldPeerID=a.
        val oldPeerId =
            if (oldPeerId != null && oldPeerId != peerId) {
                oldPeerId
            } else {
                null
            }
        // The new client is only built here, not connected. Listeners registered on this service
        // carry over, and connect() is the call that opens a socket on the new URL.
        this.url =
            createSocketServiceUrl(
                socketEdgeDomain,
                peerId,
                meetingId,
                authToken,
                hasServerPings,
                oldPeerId,
            )

        // reset the client
        this.wsClient =
            Sockrates(
                url = url,
                config =
                    SockratesConfiguration(
                        maxReconnectionAttempts = SAME_PEER_RECONNECT_ATTEMPTS,
                        disconnectOnPingTimeout = hasServerPings,
                        retryConnectionOnFailure = false,
                    ),
            )
    }

    /**
     * Takes a snapshot under the lock and runs the callbacks outside it. Unlike with event
     * subscribers, an exception from one listener is not caught, so it stops the listeners after
     * it.
     */
    internal fun notifyConnectionStateListeners(connectionState: WebSocketConnectionState) {
        val listeners =
            listenersLock.withLock {
                connectionStateListeners.toList()
            }

        for (connectionStateListener in listeners) {
            connectionStateListener.onConnectionStateChanged(connectionState)
        }
    }
}
