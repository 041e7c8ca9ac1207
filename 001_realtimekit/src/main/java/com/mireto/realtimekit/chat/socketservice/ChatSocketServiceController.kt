/*
 * Connects the chat feature to a socket service that carries protobuf-encoded binary messages.
 * Outgoing sends, edits, deletes, pins and paginated fetches are encoded with the generated
 * ADAPTER objects. Replies are decoded and turned into the chat model types by
 * fromSocketServiceChatMessage. Five listener objects are subscribed from init, and the internal
 * onSocketService* methods decode incoming event bytes and pass them to the base controller's
 * handleMessage, handleMessageEdited, handleMessageDeleted or handlePinUpdate. Text and image
 * payloads travel as plain strings, and file payloads as a JSON object. An empty peer list sends
 * to the whole room; a non-empty one goes through the peers event.
 */
package com.mireto.realtimekit.chat.socketservice

import com.mireto.realtimekit.chat.BaseChatController
import com.mireto.realtimekit.chat.ChatDeleteError
import com.mireto.realtimekit.chat.ChatEditError
import com.mireto.realtimekit.chat.ChatFileError
import com.mireto.realtimekit.chat.ChatFileUploader
import com.mireto.realtimekit.chat.ChatMessage
import com.mireto.realtimekit.chat.ChatTextError
import com.mireto.realtimekit.chat.FileMessage
import com.mireto.realtimekit.chat.ImageMessage
import com.mireto.realtimekit.chat.MessageRateLimiter
import com.mireto.realtimekit.chat.MessageType
import com.mireto.realtimekit.chat.TextMessage
import com.mireto.realtimekit.chat.models.FetchMessagesResult
import com.mireto.realtimekit.chat.models.GetMessagesResult
import com.mireto.realtimekit.chat.models.SocketServiceFileMessage
import com.mireto.realtimekit.observability.RtkLogger
import com.mireto.realtimekit.platform.IRtkPlatformUtilsProvider
import com.mireto.realtimekit.self.RtkSelfParticipant
import com.mireto.realtimekit.socket.socketservice.SockratesSocketService
import com.mireto.realtimekit.utils.Result

import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

import socket.chat.DeleteChatMessageRequest
import socket.chat.DeleteChatMessageResponse
import socket.chat.EditChatMessageRequest
import socket.chat.EditChatMessageResponse
import socket.chat.GetChatMessagesResponse
import socket.chat.GetPaginatedChatMessageFilters
import socket.chat.GetPaginatedChatMessageRoomRequest
import socket.chat.GetPaginatedChatMessageRoomResponse
import socket.chat.PinChatMessageRequest
import socket.chat.PinChatMessageResponse
import socket.chat.SendChatMessageToPeersRequest
import socket.chat.SendChatMessageToPeersResponse
import socket.chat.SendChatMessageToRoomRequest
import socket.chat.SendChatMessageToRoomResponse

/**
 * Only selfParticipant and socketService are kept as fields here; the other constructor arguments
 * are passed straight to BaseChatController.
 */
internal class ChatSocketServiceController(
    private val selfParticipant: RtkSelfParticipant,
    private val socketService: SockratesSocketService,
    platformUtilsProvider: IRtkPlatformUtilsProvider,
    canSendPrivateChatText: Boolean,
    canSendPrivateChatFile: Boolean,
    chatFileUploader: ChatFileUploader,
    messageRateLimiter: MessageRateLimiter,
    scope: CoroutineScope
) : BaseChatController(platformUtilsProvider, selfParticipant, canSendPrivateChatText, canSendPrivateChatFile, chatFileUploader, messageRateLimiter, scope) {
    /**
     * The listeners are held in fields so that removeListeners can pass the exact instances that
     * setupEvents subscribed; unsubscribing with newly built objects would not match them.
     */
    private val roomMessageEventListener = ChatSocketServiceControllerRoomMessageEventListenerClosure(scope, this)
    private val peerMessageEventListener = ChatSocketServiceControllerPeerMessageEventListenerClosure(scope, this)
    private val pinMessageEventListener = ChatSocketServiceControllerPinMessageEventListenerClosure(scope, this)
    private val editMessageEventListener = ChatSocketServiceControllerEditMessageEventListenerClosure(scope, this)
    private val deleteMessageEventListener = ChatSocketServiceControllerDeleteMessageEventListenerClosure(scope, this)

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so this block must
     * stay below the listener fields; above them, setupEvents would subscribe null references.
     */
    init {
        setupEvents()
    }

    /**
     * The request carries no body. A null reply yields an empty list rather than an error.
     */
    override suspend fun getChatMessages(): List<ChatMessage> {
        val res = socketService.request(ChatSocketEvent.GET_MESSAGES.id)
        return if (res != null) {
            val response = GetChatMessagesResponse.ADAPTER.decode(res)
            // Each message is converted on its own, so one message with an unknown payload_type or
            // malformed file JSON is logged and dropped while the rest are still returned.
            response.messages.mapNotNull { socketServiceChatMessage ->
                try {
                    fromSocketServiceChatMessage(socketServiceChatMessage)
                } catch (e: Exception) {
                    RtkLogger.error("ChatSocketHandler::getChatMessages::error", e)
                    null
                }
            }.toList()
        } else {
            emptyList()
        }
    }

    /**
     * Returns Success as soon as send returns, without reading a server reply; an exception thrown
     * by send propagates to the caller instead of becoming a ChatTextError.
     */
    override suspend fun sendTextMessageSocket(
        message: String,
        peerIds: List<String>
    ): Result<Unit, ChatTextError> {
        if (peerIds.isNotEmpty()) {
            sendMessageToPeers(MessageType.TEXT.type, message, peerIds)
        } else {
            sendMessageToRoom(MessageType.TEXT.type, message)
        }
        return Result.Success(Unit)
    }

    /**
     * The path string is sent unchanged as the payload and routed like text: peers when the list
     * is non-empty, otherwise the room.
     */
    override suspend fun sendImageMessageSocket(
        path: String,
        peerIds: List<String>
    ): Result<Unit, ChatFileError> {
        if (peerIds.isNotEmpty()) {
            sendMessageToPeers(MessageType.IMAGE.type, path, peerIds)
        } else {
            sendMessageToRoom(MessageType.IMAGE.type, path)
        }
        return Result.Success(Unit)
    }

    /**
     * Maps payload_type 0 to TextMessage, 1 to ImageMessage and 2 to FileMessage, passing false as
     * the fourth argument and null as the seventh for every type. A missing created_at_ms becomes
     * 0L.
     */
    private fun fromSocketServiceChatMessage(socketServerChatMessage: socket.chat.ChatMessage): ChatMessage {
        return when (socketServerChatMessage.payload_type) {
            0 -> {
                TextMessage(
                    socketServerChatMessage.chat_id,
                    socketServerChatMessage.user_id,
                    socketServerChatMessage.display_name,
                    false,
                    socketServerChatMessage.pinned,
                    socketServerChatMessage.is_edited,
                    null,
                    socketServerChatMessage.payload,
                    parseTime(socketServerChatMessage.created_at),
                    socketServerChatMessage.created_at_ms ?: 0L,
                    socketServerChatMessage.target_user_ids,
                )
            }

            1 -> {
                ImageMessage(
                    socketServerChatMessage.chat_id,
                    socketServerChatMessage.user_id,
                    socketServerChatMessage.display_name,
                    false,
                    socketServerChatMessage.pinned,
                    socketServerChatMessage.is_edited,
                    null,
                    socketServerChatMessage.payload,
                    parseTime(socketServerChatMessage.created_at),
                    socketServerChatMessage.created_at_ms ?: 0L,
                    socketServerChatMessage.target_user_ids,
                )
            }

            2 -> {
                // Several steps here can throw, and the exception propagates to the caller's catch
                // block. These are: a payload that is not valid JSON, JSON that is not an object,
                // a missing name, link or size key (getValue), or a size that is not an integer.
                // For example, {"name":"a.pdf","link":"u","size":1024} yields name a.pdf, link u
                // and size 1024.
                val jsonObject =
                    Json.parseToJsonElement(socketServerChatMessage.payload).jsonObject
                FileMessage(
                    socketServerChatMessage.chat_id,
                    socketServerChatMessage.user_id,
                    socketServerChatMessage.display_name,
                    false,
                    socketServerChatMessage.pinned,
                    socketServerChatMessage.is_edited,
                    null,
                    jsonObject.getValue("name").jsonPrimitive.content,
                    parseTime(socketServerChatMessage.created_at),
                    socketServerChatMessage.created_at_ms ?: 0L,
                    jsonObject.getValue("link").jsonPrimitive.content,
                    jsonObject.getValue("size").jsonPrimitive.long,
                    socketServerChatMessage.target_user_ids,
                )
            }

            else -> {
                // Any payload_type other than 0, 1 or 2 throws. Every shown caller catches this,
                // either to skip the message or to turn it into a Failure.
                throw UnsupportedOperationException("Message type ${socketServerChatMessage.payload_type} not supported")
            }
        }
    }

    override suspend fun sendFileMessageSocket(
        fileUrl: String,
        fileName: String,
        fileSize: Long,
        peerIds: List<String>
    ): Result<Unit, ChatFileError> {
        // The file details go out as the JSON encoding of SocketServiceFileMessage, the same
        // encoding used by the room-only overload and by editFileMessageSocket.
        val socketFileMessage =
            SocketServiceFileMessage(link = fileUrl, name = fileName, size = fileSize)
        if (peerIds.isNotEmpty()) {
            sendMessageToPeers(MessageType.FILE.type, Json.encodeToString(socketFileMessage), peerIds)
        } else {
            sendMessageToRoom(MessageType.FILE.type, Json.encodeToString(socketFileMessage))
        }
        return Result.Success(Unit)
    }

    /**
     * This overload has no peer list, so the file always goes to the whole room.
     */
    override suspend fun sendFileMessageSocket(
        fileUrl: String,
        fileName: String,
        fileSize: Long
    ): Result<Unit, ChatFileError> {
        val socketFileMessage =
            SocketServiceFileMessage(link = fileUrl, name = fileName, size = fileSize)
        sendMessageToRoom(MessageType.FILE.type, Json.encodeToString(socketFileMessage))
        return Result.Success(Unit)
    }

    override suspend fun editTextMessageSocket(
        messageId: String,
        newMessage: String
    ): Result<Unit, ChatEditError> {
        // message_type and payload together describe the new content. All three edit methods share
        // sendEditRequest for transport and reply handling.
        val request = EditChatMessageRequest(
            chat_id = messageId,
            message_type = MessageType.TEXT.type,
            payload = newMessage
        )
        return sendEditRequest(request)
    }

    override suspend fun editImageMessageSocket(
        messageId: String,
        imageUrl: String
    ): Result<Unit, ChatEditError> {
        val request = EditChatMessageRequest(
            chat_id = messageId,
            message_type = MessageType.IMAGE.type,
            payload = imageUrl
        )
        return sendEditRequest(request)
    }

    override suspend fun editFileMessageSocket(
        messageId: String,
        fileUrl: String,
        fileName: String,
        fileSize: Long
    ): Result<Unit, ChatEditError> {
        // The file edit uses the same JSON encoding as a file send, so an edited file payload has
        // the same shape as a new one.
        val socketFileMessage = SocketServiceFileMessage(
            link = fileUrl,
            name = fileName,
            size = fileSize
        )
        val request = EditChatMessageRequest(
            chat_id = messageId,
            message_type = MessageType.FILE.type,
            payload = Json.encodeToString(socketFileMessage)
        )
        return sendEditRequest(request)
    }

    /**
     * Three failures all map to NetworkError: an exception from request, a null reply, or a reply
     * that fails to decode. Success only means the reply decoded; its fields are not inspected.
     */
    override suspend fun deleteMessageSocket(messageId: String): Result<Unit, ChatDeleteError> {
        val request = DeleteChatMessageRequest(
            chat_id = messageId
        )
        val res: ByteArray? = try {
            socketService.request(ChatSocketEvent.DELETE_MESSAGE.id, DeleteChatMessageRequest.ADAPTER.encode(request))
        } catch (e: Exception) {
            RtkLogger.error("ChatSocketServiceController::deleteMessage::request failed", e)
            return Result.Failure(
                ChatDeleteError.NetworkError(
                    errorMessage = e.message ?: "Network error"
                )
            )
        }
        if (res == null) {
            return Result.Failure(ChatDeleteError.NetworkError(errorMessage = "No response from server"))
        }
        return try {
            DeleteChatMessageResponse.ADAPTER.decode(res)
            Result.Success(Unit)
        } catch (e: Exception) {
            RtkLogger.error("ChatSocketServiceController::deleteMessage::decode failed", e)
            Result.Failure(
                ChatDeleteError.NetworkError(
                    errorMessage = e.message ?: "Failed to decode response"
                )
            )
        }
    }

    /**
     * Failures are handled unevenly. An exception from the request becomes a Failure carrying its
     * message, while a null reply or a decode failure is logged and returned as Success with an
     * empty list and false for the next flag. Callers therefore cannot tell "no messages" from an
     * undecodable reply.
     */
    override suspend fun getMessagesPaginated(
        timestamp: Long,
        size: Int,
        offset: Int,
        reversed: Boolean
    ): Result<GetMessagesResult, String> {
        RtkLogger.debug("ChatController.getMessagesPaginated")
        val request = GetPaginatedChatMessageRoomRequest(
            last_timestamp = timestamp,
            size = size,
            offset = offset,
            reversed = reversed
        )
        // The timestamp, size, offset and reversed values are passed to the server unchanged; no
        // range checks happen on this side.
        val res: ByteArray? = try {
            socketService.request(ChatSocketEvent.GET_PAGINATED_MESSAGES.id, GetPaginatedChatMessageRoomRequest.ADAPTER.encode(request))
        } catch (e: Exception) {
            RtkLogger.error("ChatController::getMessagesPaginated::socket request failed", e)
            return Result.Failure(
                e.message ?: "Failed to request messages from server"
            )
        }
        if (res == null) {
            RtkLogger.warn("ChatController::getMessagesPaginated::socket response is null")
            return Result.Success(GetMessagesResult(emptyList(), false))
        }
        val response = try {
            GetPaginatedChatMessageRoomResponse.ADAPTER.decode(res)
        } catch (e: Exception) {
            RtkLogger.warn("ChatController::getMessagesPaginated::failed to decode GetPaginatedChatMessageRoomResponse")
            return Result.Success(GetMessagesResult(emptyList(), false))
        }
        // As in getChatMessages, one unmappable message is logged and skipped, so the page may be
        // shorter than the server's list.
        val messages = response.messages.mapNotNull {
            try {
                fromSocketServiceChatMessage(it)
            } catch (e: Exception) {
                RtkLogger.error("ChatController::getMessagesPaginated::error", e)
                null
            }
        }
        return Result.Success(GetMessagesResult(messages, response.next))
    }

    /**
     * Offset is fixed at 0, and the optional filters are forwarded in the request. A null reply is
     * an empty Success, but a decode error becomes a Failure.
     */
    override suspend fun fetchMessagesPaginatedSocket(
        timestamp: Long,
        size: Int,
        reversed: Boolean,
        filters: GetPaginatedChatMessageFilters?
    ): Result<FetchMessagesResult, String> {
        val request = GetPaginatedChatMessageRoomRequest(
            last_timestamp = timestamp,
            size = size,
            offset = 0,
            reversed = reversed,
            filters = filters
        )
        val res: ByteArray? = try {
            socketService.request(ChatSocketEvent.GET_PAGINATED_MESSAGES.id, GetPaginatedChatMessageRoomRequest.ADAPTER.encode(request))
        } catch (e: Exception) {
            RtkLogger.error("ChatSocketServiceController::fetchMessagesPaginatedSocket::request failed", e)
            return Result.Failure(e.message ?: "Failed to fetch messages")
        }

        if (res == null) {
            return Result.Success(FetchMessagesResult(emptyList(), false))
        }

        return try {
            val response = GetPaginatedChatMessageRoomResponse.ADAPTER.decode(res)
            // Unlike getMessagesPaginated, this uses map rather than mapNotNull. One message with
            // an unsupported payload_type or bad file JSON throws here and turns the whole page
            // into a Failure.
            val messages = response.messages.map { fromSocketServiceChatMessage(it) }
            Result.Success(FetchMessagesResult(messages, response.next))
        } catch (e: Exception) {
            RtkLogger.error("ChatSocketServiceController::fetchMessagesPaginatedSocket::decode failed", e)
            Result.Failure(e.message ?: "Failed to decode messages response")
        }
    }


    /*
    Socket helpers
     */
    internal suspend fun sendMessageToRoom(messageType: Int, message: String) {
        // The room request has no target list; the server receives only the type code and the
        // payload string.
        @Suppress("DEPRECATION")
        val request = SendChatMessageToRoomRequest(
            message_type = messageType,
            payload = message
        )
        // send is used rather than request, so no reply bytes are awaited or decoded for a new
        // message.
        socketService.send(ChatSocketEvent.SEND_MESSAGE_TO_ROOM.id, SendChatMessageToRoomRequest.ADAPTER.encode(request))
    }

    internal suspend fun sendMessageToPeers(
        messageType: Int,
        message: String,
        userIDs: List<String>
    ) {
        // For example, userIDs [a, b] and a self id s give target_user_ids [a, b, s]. If s is
        // already in userIDs, it appears twice, because no de-duplication is done.
        val targetUserIds = ArrayList<String>().also { ids ->
            ids.addAll(userIDs)
            // The local participant is included among the recipients.
            ids.add(selfParticipant.id)
        }
        @Suppress("DEPRECATION")
        val request = SendChatMessageToPeersRequest(
            target_user_ids = targetUserIds,
            message_type = messageType,
            payload = message
        )
        // As with the room send, this is one-way; any acknowledgement would have to arrive through
        // the subscribed peers event.
        socketService.send(ChatSocketEvent.SEND_MESSAGE_TO_PEERS.id, SendChatMessageToPeersRequest.ADAPTER.encode(request))
    }

    /**
     * Shared by the text, image and file edit methods, which differ only in message_type and
     * payload.
     */
    private suspend fun sendEditRequest(
        request: EditChatMessageRequest
    ): Result<Unit, ChatEditError> {
        val res: ByteArray? = try {
            socketService.request(ChatSocketEvent.EDIT_MESSAGE.id, EditChatMessageRequest.ADAPTER.encode(request))
        } catch (e: Exception) {
            RtkLogger.error("ChatSocketServiceController::editMessage::request failed", e)
            return Result.Failure(
                ChatEditError.NetworkError(
                    errorMessage = e.message ?: "Network error"
                )
            )
        }
        if (res == null) {
            return Result.Failure(ChatEditError.NetworkError(errorMessage = "No response from server"))
        }
        return try {
            val response = EditChatMessageResponse.ADAPTER.decode(res)
            // A reply that decodes but carries no message is treated as "message not found". For
            // example, editing chat id m1 with that reply yields NotFound(messageId = m1).
            if (response.message == null) {
                Result.Failure(ChatEditError.NotFound(messageId = request.chat_id))
            } else {
                Result.Success(Unit)
            }
        } catch (e: Exception) {
            RtkLogger.error("ChatSocketServiceController::editMessage::decode failed", e)
            Result.Failure(
                ChatEditError.NetworkError(
                    errorMessage = e.message ?: "Failed to decode response"
                )
            )
        }
    }

    /**
     * Returns the message as the server reports it after the pin change, converted to the chat
     * model, rather than merely confirming the change.
     */
    override suspend fun pinMessageSocket(
        chatId: String,
        pinned: Boolean
    ): Result<ChatMessage, String> {
        val request = PinChatMessageRequest(chat_id = chatId, pinned = pinned)
        val res: ByteArray? = try {
            socketService.request(ChatSocketEvent.PIN_MESSAGE.id, PinChatMessageRequest.ADAPTER.encode(request))
        } catch (e: Exception) {
            RtkLogger.error("ChatSocketServiceController::pinMessageSocket::request failed", e)
            return Result.Failure(e.message ?: "Failed to pin message")
        }
        if (res == null) {
            return Result.Failure("Pin response was null")
        }
        return try {
            val response = PinChatMessageResponse.ADAPTER.decode(res)
            // This early return happens inside the try, so it yields Failure directly without
            // reaching the catch.
            val pinnedMsg = response.message
                ?: return Result.Failure("Pin response contained no message")
            // A pinned message with an unsupported payload_type throws here and becomes a Failure
            // through the catch below.
            Result.Success(fromSocketServiceChatMessage(pinnedMsg))
        } catch (e: Exception) {
            RtkLogger.error("ChatSocketServiceController::pinMessageSocket::decode failed", e)
            Result.Failure(e.message ?: "Failed to decode pin response")
        }
    }

    /**
     * The same event ids are used for the outgoing send, pin, edit and delete calls, so the
     * server's broadcasts of those events reach these listeners.
     */
    private fun setupEvents() {
        socketService.subscribe(ChatSocketEvent.SEND_MESSAGE_TO_ROOM.id, roomMessageEventListener)
        socketService.subscribe(ChatSocketEvent.SEND_MESSAGE_TO_PEERS.id, peerMessageEventListener)
        socketService.subscribe(ChatSocketEvent.PIN_MESSAGE.id, pinMessageEventListener)
        socketService.subscribe(ChatSocketEvent.EDIT_MESSAGE.id, editMessageEventListener)
        socketService.subscribe(ChatSocketEvent.DELETE_MESSAGE.id, deleteMessageEventListener)
    }

    /**
     * Mirrors setupEvents pair for pair, with the same ids and the same listener instances.
     */
    private fun removeListeners() {
        socketService.unsubscribe(
            ChatSocketEvent.SEND_MESSAGE_TO_ROOM.id,
            roomMessageEventListener
        )
        socketService.unsubscribe(
            ChatSocketEvent.SEND_MESSAGE_TO_PEERS.id,
            peerMessageEventListener
        )
        socketService.unsubscribe(
            ChatSocketEvent.PIN_MESSAGE.id,
            pinMessageEventListener
        )
        socketService.unsubscribe(
            ChatSocketEvent.EDIT_MESSAGE.id,
            editMessageEventListener
        )
        socketService.unsubscribe(
            ChatSocketEvent.DELETE_MESSAGE.id,
            deleteMessageEventListener
        )
    }

    /*
    Listeners
     */
    /**
     * Handles a message received over the `send_message_to_peers` event.
     * Messages that carry a `channel_id` are ignored.
     */
    internal fun onSocketServiceMessageToPeers(payload: ByteArray) {
        // Every failure from decoding, conversion or the handler is logged and swallowed, so
        // nothing propagates out of this method.
        try {
            val response = SendChatMessageToPeersResponse.ADAPTER.decode(payload)
            // A response with no message is dropped silently, without logging.
            val message = response.message ?: return
            if (message.channel_id != null) return
            val chatMessage = fromSocketServiceChatMessage(message)
            // handleMessage receives the message with the target_user_ids that the server sent.
            handleMessage(chatMessage)
        } catch (e: Exception) {
            RtkLogger.error("ChatSocketHandler::getPrivateChatMessagesSocketService::error", e)
        }
    }

    /**
     * Handle an edit-message event received over the SocketService binary `edit_message` event.
     */
    internal fun onSocketServiceEditMessage(payload: ByteArray) {
        // Decode and conversion failures are logged and swallowed; an event without a message is
        // ignored.
        try {
            val response = EditChatMessageResponse.ADAPTER.decode(payload)
            val message = response.message ?: return
            val chatMessage = fromSocketServiceChatMessage(message)
            // The converted message replaces the earlier version through the base controller; no
            // channel_id check is done here, unlike the send handlers.
            handleMessageEdited(chatMessage)
        } catch (e: Exception) {
            RtkLogger.error("ChatSocketServiceController::onSocketServiceEditMessage::error", e)
        }
    }

    /**
     * Handle a delete-message event received over the SocketService binary `delete_message` event.
     */
    internal fun onSocketServiceDeleteMessage(payload: ByteArray) {
        // The decoded chat_id is passed on as-is; there is no check here that the message exists
        // locally.
        try {
            val response = DeleteChatMessageResponse.ADAPTER.decode(payload)
            handleMessageDeleted(response.chat_id)
        } catch (e: Exception) {
            RtkLogger.error("ChatSocketServiceController::onSocketServiceDeleteMessage::error", e)
        }
    }

    /**
     * Decodes a pin event, converts the message and passes it to handlePinUpdate. Events without a
     * message are ignored, and errors are logged, not rethrown.
     */
    internal fun onSocketServicePinMessage(payload: ByteArray) {
        try {
            val response = PinChatMessageResponse.ADAPTER.decode(payload)
            val message = response.message ?: return
            val chatMessage = fromSocketServiceChatMessage(message)
            handlePinUpdate(chatMessage)
        } catch (e: Exception) {
            RtkLogger.error("ChatSocketServiceController::onSocketServicePinMessage::error", e)
        }
    }

    /**
     * Mirrors onSocketServiceMessageToPeers for room broadcasts: events without a message or with
     * a channel_id are ignored, and everything else goes to handleMessage.
     */
    internal fun onSocketServiceMessageToRoom(payload: ByteArray) {
        try {
            val response = SendChatMessageToRoomResponse.ADAPTER.decode(payload)
            val message = response.message ?: return
            // Messages tagged with a channel_id are returned early, so only messages without a
            // channel reach handleMessage.
            if (message.channel_id != null) {
                return
            }
            val chatMessage = fromSocketServiceChatMessage(message)
            handleMessage(chatMessage)
        } catch (e: Exception) {
            RtkLogger.error("ChatSocketHandler::getChatMessagesSocketService::error", e)
        }
    }

}
