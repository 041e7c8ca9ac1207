/*
 * Wraps a WebRTC data channel so callers can send one-way messages, make requests that suspend
 * until a matching reply arrives, and answer or reject requests from the peer. Each outgoing
 * message gets a _bolt object holding an id, a send type and version 1.0, and is then sent as
 * UTF-8 JSON bytes. Incoming chunks are fed to processMessage, which reassembles and parses them.
 * It then answers handshakes, completes the deferred that request registered in pendingRequests,
 * or hands the message back. Within this class, pendingRequests, the chunk cache and
 * serverProtocolVersion are read and written only while holding channelLock.
 */
package com.mireto.realtimekit.internal.media.webrtc.datachannel

import com.mireto.realtimekit.internal.media.logger.IMediaClientLogger

import java.util.concurrent.CancellationException
import java.util.concurrent.locks.ReentrantLock

import kotlin.concurrent.withLock

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/**
 * Request/response messaging over a WebRTC data channel, using an internal "_bolt" field
 * in the message payload to match responses to their requests.
 */
internal class DataChannel(
    internal val rtcDataChannel: com.shepeliev.webrtckmp.DataChannel,
    internal val logger: IMediaClientLogger,
) {
    /**
     * Deferreds of in-flight request calls, keyed by bolt id. It is a plain map, so every access
     * goes through channelLock. An entry lives from registration in request until that call's
     * finally block or close.
     */
    internal val pendingRequests: MutableMap<String, CompletableDeferred<DCMessage>> = mutableMapOf()
    internal val channelLock = ReentrantLock()
    internal val label: String
        get() = rtcDataChannel.label

    /**
     * Fire-and-forget: the message gets a fresh request bolt just as in request, but nothing is
     * registered. A reply therefore finds no pending entry and processMessage returns it to its
     * caller. It throws IllegalStateException from createRequest if the payload already has a
     * non-null _bolt.
     */
    internal suspend fun send(dcMessage: DCMessage) {
        withContext(Dispatchers.Default) {
            val rpcRequest = createRequest(dcMessage)
            logger.trace("DC::send ${dcMessage.type}: $rpcRequest")
            rtcDataChannel.send(serialise(rpcRequest))
        }
    }

    /**
     * Suspends until processResponse completes the deferred, then returns the reply without _bolt
     * or throws the peer's error text. Cancelling the caller or calling close also ends the wait.
     */
    internal suspend fun request(data: DCMessage): DCMessage = withContext(Dispatchers.Default) {
        logger.trace("DC::request $data")
        val rpcRequest = createRequest(data)

        val requestId = getRequestId(rpcRequest)

        // If the request is already pending, no need to send again
        val requestPending = channelLock.withLock {
            pendingRequests[requestId]
        }

        // A caller that finds an existing entry only awaits it, sending nothing and removing
        // nothing. Cleanup stays with the coroutine that registered the entry.
        if (requestPending != null) {
            return@withContext requestPending.await()
        }

        // Registered before sending, so a reply handled at once on another thread can already find
        // it.
        val newRequest = CompletableDeferred<DCMessage>()
        channelLock.withLock {
            pendingRequests[requestId] = newRequest
        }
        try {
            rtcDataChannel.send(serialise(rpcRequest))
            // Wait for the response to this request
            return@withContext coroutineScope(DataChannelRequestClosure2x1(newRequest))
        } finally {
            // Runs on success, error and cancellation alike, so no stale entry is left. After
            // close the map is already empty and this remove does nothing.
            channelLock.withLock {
                pendingRequests.remove(requestId)
            }
        }
    }

    internal suspend fun respond(id: String, message: DCMessage) {
        withContext(Dispatchers.Default) {
            logger.trace("DC.respond::request id: $id, response: $message")
            val rpcResponse = createResponse(id, message)
            rtcDataChannel.send(serialise(rpcResponse))
        }
    }

    /**
     * Answers request id with an error-typed message whose error field holds the exception
     * message, or Unknown error when that is null. processResponse turns this shape into an
     * exception on the requesting side.
     */
    internal suspend fun sendError(id: String, error: Exception) {
        withContext(Dispatchers.Default) {
            logger.trace("DC.respondError::request id: $id, error: $error")
            val payload = mapOf(
                "type" to JsonPrimitive(DC_MESSAGE_TYPE_ERROR),
                "error" to JsonPrimitive(error.message?: "Unknown error"),
            )
            val rpcResponse = createResponse(id, DCMessage(DC_MESSAGE_TYPE_ERROR, payload))
            rtcDataChannel.send(serialise(rpcResponse))
        }
    }

    /**
     * Exceptions from closing the underlying channel are swallowed so the cleanup below always
     * runs. Cancelling each pending deferred makes every suspended request throw
     * CancellationException, and partial chunks are dropped.
     */
    internal fun close() {
        try {
            rtcDataChannel.close()
        } catch (_: Exception) { }

        channelLock.withLock {
            pendingRequests.values.forEach {
                it.cancel(CancellationException("DataChannel closed"))
            }
            pendingRequests.clear()
            dataChannelCache.clear()
        }
    }

    /**
     * Chunks of partially received messages, keyed by message id
     */
    private val dataChannelCache = mutableMapOf<String, MutableList<DCMessageChunked?>>()

    /**
     * Returns a complete [DCMessage] if all chunks for [dcMessageChunked.id]
     * have been received and the message is not consumed internally (handshake or response
     * to a pending request). Otherwise it returns null
     */
    internal fun processMessage(dcMessageChunked: DCMessageChunked): DCMessage? {
        // Rejects a non-positive count, or an index outside 0 until count, before the cache is
        // touched. For example, index 3 with count 3 is dropped.
        if (dcMessageChunked.count <= 0 || dcMessageChunked.chunkIndex !in 0 until dcMessageChunked.count) {
            logger.traceWarning("DC.processMessage::invalid chunk ${dcMessageChunked.chunkIndex} of ${dcMessageChunked.count} for message ${dcMessageChunked.id}")
            return null
        }

        // Cache and return the message if all the chunks are collected to construct the message
        val cachedMessageChunks = channelLock.withLock {
            // The first chunk seen for an id sizes the slot list by its own count, and later
            // chunks never resize it.
            val cachedMessage = dataChannelCache.getOrPut(dcMessageChunked.id) { MutableList(dcMessageChunked.count) { null } }
            // withLock is inline, so this return leaves processMessage itself and the lock is
            // still released. It catches a count larger than the cached one, e.g. index 4 of 6
            // against a list of 3.
            if (dcMessageChunked.chunkIndex >= cachedMessage.size) {
                logger.traceWarning("DC.processMessage::chunk ${dcMessageChunked.chunkIndex} outside of cached message ${dcMessageChunked.id}")
                return null
            }
            cachedMessage[dcMessageChunked.chunkIndex] = dcMessageChunked
            cachedMessage.toList() // Snapshot
        }

        // Checked on the snapshot outside the lock. A chunk whose count differs from the cached
        // size never completes the message, and its entry stays cached. With count 3, indices 0
        // and 2 give [c0, null, c2] and null is returned; index 1 then completes it. A repeated
        // index just overwrites its slot.
        if (cachedMessageChunks.size != dcMessageChunked.count) return null

        // Check if all chunks are present
        if (!cachedMessageChunks.all { it != null }) { return null }

        // We entered here means all chunks are present and we can proceed with merging the chunks to create a dc message
        val messageString = cachedMessageChunks.joinToString("") { it?.chunk ?: "" }
        // Removed only once all slots are filled, so a later chunk with this id starts a new list.
        channelLock.withLock {
            dataChannelCache.remove(dcMessageChunked.id)
        }

        val parsedDCMessage: DCMessage = try {
            Json.decodeFromString(DCMessage.serializer(), messageString)
        } catch (e: Exception) {
            logger.traceWarning("DC.processMessage::incoming message corrupted $e")

            // Looks up a pending request by the chunk message id and fails it, so its awaiting
            // caller gets an exception instead of a reply.
            val deferred = channelLock.withLock {
                pendingRequests[dcMessageChunked.id]
            }

            deferred?.completeExceptionally(Exception("Response data for request ${dcMessageChunked.id} corrupted"))
            return null
        }

        // Handle bolt handshake message process with priority
        if (isBoltHandshake(parsedDCMessage)) {
            // This is a handshake message, answer it with a pong using the handshake id
            processBoltHandshake(parsedDCMessage)
            return null
        }

        var requestDeferred : CompletableDeferred<DCMessage>? = null

        // A bolt records the peer's version and is matched to a pending request by its id. A match
        // is consumed here and null is returned. An unmatched message, or one without a bolt, goes
        // back to the caller with _bolt still in its payload.
        parsedDCMessage.bolt?.let { bolt ->
            channelLock.withLock {
                serverProtocolVersion = bolt.version
                requestDeferred = pendingRequests[bolt.id]
            }
            // TODO in case of error, the bolt id might not be available if the id is mismatching
            requestDeferred?.let {
                processResponse(parsedDCMessage, it)
                return null
            } ?: return parsedDCMessage
        } ?: return parsedDCMessage
    }

    /**
     * Replies pong under the handshake's bolt id, or under a generated id when there is none. It
     * sends on the thread calling processMessage, with no withContext switch.
     */
    private fun processBoltHandshake(boltHandshakeDCMessage: DCMessage) {
        val id = boltHandshakeDCMessage.bolt?.id ?: DCMessage.generateId(8)
        val result = DCMessage(
            DC_MESSAGE_TYPE_BOLT,
            mapOf("message" to JsonPrimitive("pong"))
        )

        createResponse(id, result).let { handshakeResponse ->
            rtcDataChannel.send(serialise(handshakeResponse))
        }
    }

    /**
     * Error-typed replies fail the deferred with the payload's error string, or with a generic
     * text if that is missing or not a primitive. Other replies complete it without _bolt, which
     * resumes the waiting request.
     */
    private fun processResponse(dcMessage: DCMessage, requestDeferred: CompletableDeferred<DCMessage>) {
        logger.traceLog("DC.processResponse::request id: ${dcMessage.bolt?.id}, complete response: ${dcMessage}")
        if (dcMessage.type == DC_MESSAGE_TYPE_ERROR) {
            val errorMessage = (dcMessage.payload["error"] as? JsonPrimitive)?.contentOrNull
                ?: "Error response for request ${dcMessage.bolt?.id}"
            requestDeferred.completeExceptionally(Exception(errorMessage))
        } else {
            requestDeferred.complete(withoutInternalBoltFields(dcMessage))
        }
    }

    /**
     * Set from the most recent message carrying a bolt, under channelLock, and starts at 1.0.
     */
    private var serverProtocolVersion = 1.0

    companion object {
        internal const val MAX_CHUNK_SIZE = 16384
        private const val BOLT_IDENTIFIER = "_bolt"
        private const val ERROR_IDENTIFIER = "error"
        private const val KEY_BOLT = "_bolt"
        private const val KEY_ERROR = "error"
        private const val DC_MESSAGE_TYPE_BOLT = "_bolt"
        private const val DC_MESSAGE_TYPE_ERROR = "error"

        /**
         * The caller's payload may hold _bolt only as null or JsonNull, which is replaced by a
         * fresh request bolt. The id comes from DCMessage.generateId(), and the passed message is
         * not modified.
         */
        internal fun createRequest(data: DCMessage): DCMessage {
            if (!(data.payload[KEY_BOLT] == null || data.payload[KEY_BOLT] is JsonNull)) {
                error("rpc fields are internal values")
            }
            return DCMessage(
                type = data.type,
                payload = data.payload + (KEY_BOLT to createBoltPayload(DCMessage.generateId(), BoltSendType.REQUEST)),
            )
        }

        private fun isBoltHandshake(dcMessage: DCMessage): Boolean {
            return dcMessage.type == BOLT_IDENTIFIER || dcMessage.type == "handshake"
        }

        /**
         * Same as createRequest, but keeps the given id so the peer can match the reply to its
         * pending request.
         */
        internal fun createResponse(id: String, data: DCMessage): DCMessage {
            if (!(data.payload[KEY_BOLT] == null || data.payload[KEY_BOLT] is JsonNull)) {
                error("rpc fields are internal values")
            }
            return DCMessage(
                type = data.type,
                payload = data.payload + (KEY_BOLT to createBoltPayload(id, BoltSendType.RESPONSE)),
            )
        }

        /**
         * Writes version 1.0 here whatever serverProtocolVersion holds.
         */
        internal fun createBoltPayload(id: String, type: BoltSendType): JsonObject {
            return buildJsonObject {
                put("id", id)
                put("type", type.toString())
                put("version", 1.0)
            }
        }

        private fun withoutInternalBoltFields(dcMessage: DCMessage): DCMessage {
            val filteredPayload = dcMessage.payload - KEY_BOLT
            return dcMessage.copy(payload = filteredPayload)
        }

        /**
         * JSON text encoded as UTF-8 bytes, the form every rtcDataChannel.send call in this class
         * receives.
         */
        internal fun serialise(dcMessage: DCMessage) =
            Json.encodeToString(DCMessage.serializer(), dcMessage).encodeToByteArray()

        /**
         * Empty string when the message has no bolt.
         */
        internal fun getRequestId(dcMessage: DCMessage): String {
            return dcMessage.bolt?.id ?: ""
        }
    }
}
