/*
 * Adapts a Sockrates websocket client to the SocketService interface. Connect, disconnect and send
 * run on the injected work dispatcher, while request runs on Dispatchers.IO with a request closure
 * passed as a context element. Incoming messages reach notifyEventSubscribers, which fans them out
 * to listener sets keyed by event number, and notifyConnectionStateListeners passes state changes
 * to connection listeners. Both listener collections share one ReentrantLock and are copied under
 * it before any callback runs. ResponseListener matches a reply to a request by message id and
 * completes a CompletableDeferred with the payload or an ErrorResponseException.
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
import kotlin.random.Random
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import media.edge.ErrorResponse
import socket.api.ErrorMessage
import java.util.concurrent.locks.ReentrantLock

class SockratesSocketService(
    baseDomain: String,
    peerId: String,
    private val meetingId: String,
    private val authToken: String,
    internal val defaultRequestTimeoutMillis: Long = 20_000,
    private val workContext: CoroutineDispatcher = Dispatchers.Default,
) : SocketService {
    /**
     * Starts as the constructor value and is replaced by refreshUrl. send reads it when it has to
     * generate a message id.
     */
    internal var peerId = peerId
    /**
     * Computed once from baseDomain, so refreshUrl keeps the same host; for example, "example.com"
     * gives "socket-edge.example.com".
     */
    private val socketEdgeDomain = getSocketEdgeDomain(baseDomain)

    /**
     * Maps an event number to its listeners. Each LinkedHashSet keeps subscription order and
     * ignores a listener that is added a second time.
     */
    private val activeEventListeners: MutableMap<Int, MutableSet<SocketServiceEventListener>> = HashMap()
    private val connectionStateListeners: MutableSet<SocketServiceConnectionStateListener> = LinkedHashSet()
    /**
     * Guards both listener collections, because subscribe and unsubscribe can run on other threads
     * while notifications are being delivered.
     */
    private val listenersLock: ReentrantLock = ReentrantLock()

    /**
     * Rebuilt by refreshUrl with the new peer id. meetingId, authToken and the edge domain stay
     * the same.
     */
    private var url = createSocketServiceUrl(socketEdgeDomain, this.peerId, meetingId, authToken)
    /**
     * Replaced as a whole by refreshUrl, so every method reads whichever client is current at the
     * time of the call.
     */
    internal var wsClient: Sockrates = Sockrates(
        url,
        config = SockratesConfiguration(autoReconnect = true, logRawMessages = false, pingEnabled = true)
    )

    override suspend fun connect() {
        RtkLogger.debug("SockratesSocketService::connect::")
        withContext(workContext) {
            // The closure gets a reference to this service. wsClient.connect returns a Result, and
            // this method turns it into a normal return or a thrown exception.
            val connectResultListener = SockratesSocketServiceConnectResultClosure2x1(this@SockratesSocketService)
            when (val connectResult = wsClient.connect(connectResultListener)) {
                is Result.Failure -> {
                    RtkLogger.error("SocketService::connect::failed ${connectResult.value}")
                    // Turns a failed connect into an exception, so callers learn of the failure
                    // only by catching it.
                    throw Exception("SocketService::connect::failed ${connectResult.value}")
                }

                is Result.Success -> {
                    RtkLogger.info("SocketService::connect::success")
                    return@withContext
                }
            }
        }
    }

    override suspend fun disconnect() {
        RtkLogger.info("SockratesSocketService::disconnect::")
        withContext(workContext) {
            wsClient.disconnect()
        }
    }

    /**
     * Empties both listener collections under the lock and then calls clear on the current client
     * outside the lock.
     */
    override fun clear() {
        RtkLogger.info("SockratesSocketService::clear::")
        listenersLock.withLock {
            activeEventListeners.clear()
            connectionStateListeners.clear()
        }
        wsClient.clear()
    }

    /**
     * Failures are logged and then dropped, so the caller cannot tell whether the message was
     * sent.
     */
    override suspend fun send(
        event: Int,
        payload: ByteArray?,
        messageId: String?,
    ) {
        withContext(workContext) {
            // Falls back to a generated id when the caller gives none; peer "p1" might get
            // "p1-a9k2z".
            val messageIdActual = messageId ?: generateMessageId(this@SockratesSocketService.peerId)

            when (val sendResult = wsClient.send(event, messageIdActual, payload)) {
                is Result.Failure -> {
                    RtkLogger.error("SocketService::send event $event::failed ${sendResult.value}")
                }

                is Result.Success -> {
                    // do nothing
                }
            }
        }
    }

    override suspend fun request(
        event: Int,
        payload: ByteArray?,
        messageId: String?,
        responseEvent: Int?,
        timeoutMillis: Long?,
        errorEvent: Int?,
    ): ByteArray? {
        // Runs on Dispatchers.IO rather than workContext. The closure receives every request
        // argument and this service, and its result becomes the returned payload.
        return withContext(
            Dispatchers.IO,
            SockratesSocketServiceRequestClosure2(
                responseEvent,
                event,
                messageId,
                this@SockratesSocketService,
                timeoutMillis,
                errorEvent,
                payload
            )
        )
    }

    override fun subscribe(
        event: Int,
        listener: SocketServiceEventListener,
    ) {
        listenersLock.withLock {
            // Creates the set for the event the first time anyone subscribes to it.
            val eventEntry = activeEventListeners.getOrPut(event) { LinkedHashSet() }
            eventEntry.add(listener)
        }
    }

    override fun unsubscribe(
        event: Int,
        listener: SocketServiceEventListener,
    ) {
        listenersLock.withLock {
            // Removes only the listener. A set that becomes empty stays in the map, and an event
            // nobody subscribed to is ignored.
            activeEventListeners[event]?.let { eventSubscriptions ->
                eventSubscriptions.remove(listener)
            }
        }
    }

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

    /**
     * Builds a new client with the new URL in place of the old reference. Nothing is called on the
     * previous client here, so a later connect goes through the new instance.
     */
    override fun refreshUrl(peerId: String) {
        RtkLogger.info("SockratesSocketService::refreshUrl::$peerId")
        this.peerId = peerId
        url = createSocketServiceUrl(socketEdgeDomain, peerId, meetingId, authToken)
        wsClient = Sockrates(
            url,
            config = SockratesConfiguration(autoReconnect = true, logRawMessages = false, pingEnabled = true)
        )
    }

    internal fun notifyEventSubscribers(socketMessage: SocketMessage) {
        // Copies the set under the lock, so listeners run without holding it and can subscribe or
        // unsubscribe during delivery.
        val eventSubscriptions = listenersLock.withLock {
            activeEventListeners[socketMessage.event]?.toList()
        }

        if (eventSubscriptions == null) {
            return
        }

        for (eventSubscription in eventSubscriptions) {
            // Each listener is wrapped on its own, so an exception from one is logged and the rest
            // still receive the event.
            try {
                eventSubscription.onEvent(
                    socketMessage.event,
                    socketMessage.id,
                    socketMessage.payload?.toByteArray()
                )
            } catch (e: Exception) {
                RtkLogger.error(
                    "SocketService::notifyEventSubscribers::exception in listener code",
                    mapOf(
                        "event" to socketMessage.event.toString(),
                        "messageId" to (socketMessage.id ?: "-"),
                        "exception" to (e.message ?: "-")
                    )
                )
            }
        }
    }

    internal fun notifyConnectionStateListeners(connectionState: WebSocketConnectionState) {
        // Copied under the lock like the event listeners. There is no try/catch here, so an
        // exception from one listener stops delivery to the listeners after it.
        val listeners = listenersLock.withLock {
            connectionStateListeners.toList()
        }
        listeners.forEach { it.onConnectionStateChanged(connectionState) }
    }

    /**
     * Completes responseDeferred once for the message that carries requestMessageId, using the
     * payload for a normal reply and an exception for an error reply.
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
            // Any message with a different id is ignored, so this listener only reacts to the
            // reply to its own request.
            if (message.id == requestMessageId) {
                val responsePayload = message.payload
                // This branch applies only when the caller named an errorEvent and that event
                // arrives. The payload is decoded as ErrorResponse so its event id and message
                // reach the exception.
                if (errorEvent != null && event == errorEvent) {
                    responseDeferred.completeExceptionally(
                        if (responsePayload != null) {
                            try {
                                val errorResponse = ErrorResponse.ADAPTER.decode(responsePayload)
                                ErrorResponseException(
                                    errorResponse.event_id, errorResponse.error_message
                                )
                            } catch (e: Exception) {
                                logger.warn(
                                    "SocketService.request::error response decoding failed",
                                    mapOf(
                                        "event" to requestEvent.toString(), "errorEvent" to event.toString()
                                    )
                                )
                                // When the payload cannot be decoded, the exception carries only
                                // the event number that arrived.
                                ErrorResponseException(event)
                            }
                        } else {
                            logger.warn(
                                "SocketService.request::error response payload is null",
                                mapOf(
                                    "event" to requestEvent.toString(), "errorEvent" to event.toString()
                                )
                            )
                            ErrorResponseException(event)
                        }
                    )
                } else if (event == 65535) {
                    // generic socket error event
                    responseDeferred.completeExceptionally(
                        if (responsePayload != null) {
                            try {
                                // For event 65535 the payload is decoded as ErrorMessage, a
                                // different type from the errorEvent branch, and only its message
                                // is kept.
                                val errorResponse = ErrorMessage.ADAPTER.decode(responsePayload)
                                ErrorResponseException(event, errorResponse.message)
                            } catch (e: Exception) {
                                logger.warn(
                                    "SocketService.request::error response decoding failed",
                                    mapOf("event" to requestEvent.toString())
                                )
                                ErrorResponseException(event)
                            }
                        } else {
                            logger.warn(
                                "SocketService.request::error response payload is null",
                                mapOf("event" to requestEvent.toString())
                            )
                            ErrorResponseException(event)
                        }
                    )
                } else {
                    // Any other event with a matching id counts as success; a null payload
                    // completes the request with null.
                    responseDeferred.complete(responsePayload?.toByteArray())
                }
            }
        }
    }

    companion object {
        private fun createSocketServiceUrl(
            socketEdgeDomain: String,
            peerId: String,
            meetingId: String,
            authToken: String,
        ): String {
            // Joins the room, peer and token values into the query as they are, followed by a
            // fixed set of feature flags.
            return "wss://$socketEdgeDomain/ws?roomID=$meetingId&peerID=$peerId&authToken=$authToken" +
                    "&useMediaV2=true&ping=true&joinWithDetails=true&useCfWorker=true&useStartSession=true"
        }

        private fun getSocketEdgeDomain(baseDomain: String) = "socket-edge.$baseDomain"

        /**
         * Generate a random message id
         *
         * @return a random message id
         *
         */
        internal fun generateMessageId(peerId: String): String {
            // Picks five characters from the 36-character alphabet, which gives 36^5, about 60
            // million, possible suffixes per peer.
            val randomString =
                (1..5).map { ALPHANUMERIC_CHARS.random(Random) }.joinToString("")

            return "${peerId}-$randomString"
        }

        private const val ALPHANUMERIC_CHARS = "0123456789abcdefghijklmnopqrstuvwxyz"
    }
}
