/*
 * Carries chat over a socket service: outgoing text, image and file messages are wrapped in room
 * or peer requests, encoded by their adapters and sent under a chat event id. Incoming room and
 * peer events are decoded, turned into chat model objects and passed to the base controller's
 * handleMessage. History is fetched by request, either all at once or page by page. Every socket
 * message goes through fromSocketServiceChatMessage, which maps payload_type 0, 1 and 2 to text,
 * image and file messages. Subscriptions are made during construction, after both listener fields
 * exist.
 */
package com.mireto.realtimekit.chat.socketservice

import com.mireto.realtimekit.chat.BaseChatController
import com.mireto.realtimekit.chat.ChatFileError
import com.mireto.realtimekit.chat.ChatFileUploader
import com.mireto.realtimekit.chat.ChatMessage
import com.mireto.realtimekit.chat.ChatTextError
import com.mireto.realtimekit.chat.FileMessage
import com.mireto.realtimekit.chat.ImageMessage
import com.mireto.realtimekit.chat.MessageRateLimiter
import com.mireto.realtimekit.chat.MessageType
import com.mireto.realtimekit.chat.TextMessage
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
import kotlinx.serialization.json.content
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import socket.chat.GetChatMessagesResponse
import socket.chat.GetPaginatedChatMessageRoomRequest
import socket.chat.GetPaginatedChatMessageRoomResponse
import socket.chat.SendChatMessageToPeersRequest
import socket.chat.SendChatMessageToPeersResponse
import socket.chat.SendChatMessageToRoomRequest
import socket.chat.SendChatMessageToRoomResponse

/**
 * Overrides the socket-level hooks declared by BaseChatController and reuses its handleMessage for
 * incoming messages; socketService and selfParticipant are the only constructor values this class
 * uses directly beyond passing them to the base.
 */
internal class ChatSocketServiceController(
    private val platformUtilsProvider: IRtkPlatformUtilsProvider,
    private val selfParticipant: RtkSelfParticipant,
    private val canSendPrivateChatText: Boolean,
    private val canSendPrivateChatFile: Boolean,
    private val socketService: SockratesSocketService,
    chatFileUploader: ChatFileUploader,
    messageRateLimiter: MessageRateLimiter,
    scope: CoroutineScope,
) : BaseChatController(
    platformUtilsProvider,
    selfParticipant,
    canSendPrivateChatText,
    canSendPrivateChatFile,
    chatFileUploader,
    messageRateLimiter,
    scope
) {

    /**
     * Kept as fields so that the same instances are passed to subscribe and unsubscribe, since
     * unsubscribing is done by listener object.
     */
    private val roomMessageEventListener = ChatSocketServiceControllerRoomMessageEventListenerClosure(scope, this)
    private val peerMessageEventListener = ChatSocketServiceControllerPeerMessageEventListenerClosure(scope, this)

    /**
     * Property initializers and init blocks run in declaration order, so both listeners already
     * exist here; placing this block above the listener fields would subscribe null values.
     */
    init {
        setupEvents()
    }

    /**
     * Requests the full history with no request body, and a null reply gives an empty list. A
     * failure to decode the response itself is not caught here and reaches the caller.
     */
    override suspend fun getChatMessages(): List<ChatMessage> {
        val data = socketService.request(ChatSocketEvent.GET_MESSAGES.id, null)
        if (data == null)
            return emptyList()

        val result = GetChatMessagesResponse.ADAPTER.decode(data)

        val chatMessageList = ArrayList<ChatMessage>()
        // Each message is converted on its own; one with an unsupported type or a bad file payload
        // is logged and skipped, so the list can be shorter than result.messages.
        result.messages.forEach { scm ->
            try {
                val msg = fromSocketServiceChatMessage(scm)
                chatMessageList.add(msg)
            } catch (e: Exception) {
                RtkLogger.error("ChatSocketHandler::getChatMessages::error", e)
            }
        }

        return chatMessageList.toList()
    }

    override suspend fun sendTextMessageSocket(
        message: String,
        peerIds: List<String>
    ): Result<Unit, ChatTextError> {
        // A non-empty peerIds list makes the message private, otherwise it goes to the whole room.
        // The result is always Success, and any exception from the send is not caught here.
        val messageType = MessageType.TEXT.type
        if (peerIds.isNotEmpty()) {
            sendMessageToPeers(messageType, message, peerIds)
        } else {
            sendMessageToRoom(messageType, message)
        }

        return Result.Success(Unit)
    }

    override suspend fun sendImageMessageSocket(
        path: String,
        peerIds: List<String>
    ): Result<Unit, ChatFileError> {
        // The path string is sent as the payload unchanged, the same field that a received
        // payload_type 1 message puts into ImageMessage.
        val messageType = MessageType.IMAGE.type
        if (peerIds.isNotEmpty()) {
            sendMessageToPeers(messageType, path, peerIds)
        } else {
            sendMessageToRoom(messageType, path)
        }

        return Result.Success(Unit)
    }

    // payload_type: 0 = text, 1 = image, 2 = file (JSON payload with name, size and link)
    private fun fromSocketServiceChatMessage(socketServerChatMessage: socket.chat.ChatMessage): ChatMessage {
        // created_at_ms falls back to 0 when the message lacks it, and target_user_ids is copied
        // into every kind of message.
        return when (socketServerChatMessage.payload_type) {
            0 -> {
                TextMessage(
                    socketServerChatMessage.user_id,
                    socketServerChatMessage.display_name,
                    false,
                    null,
                    socketServerChatMessage.payload,
                    parseTime(socketServerChatMessage.created_at),
                    socketServerChatMessage.created_at_ms ?: 0,
                    socketServerChatMessage.target_user_ids
                )
            }

            1 -> {
                ImageMessage(
                    socketServerChatMessage.user_id,
                    socketServerChatMessage.display_name,
                    false,
                    null,
                    socketServerChatMessage.payload,
                    parseTime(socketServerChatMessage.created_at),
                    socketServerChatMessage.created_at_ms ?: 0,
                    socketServerChatMessage.target_user_ids
                )
            }

            2 -> {
                // The file payload is JSON. Parsing throws if it is malformed or not an object,
                // getValue throws if name, size or link is missing, and long throws if size is not
                // a whole number; every caller catches these. Example:
                // {"name":"a.pdf","size":2048,...} gives a FileMessage named a.pdf with size 2048.
                val socketServerFileMessage = Json.parseToJsonElement(socketServerChatMessage.payload).jsonObject
                val fileName = socketServerFileMessage.getValue("name").jsonPrimitive.content
                val fileSize = socketServerFileMessage.getValue("size").jsonPrimitive.long
                val fileLink = socketServerFileMessage.getValue("link").jsonPrimitive.content
                // This return leaves the function directly, while the other branches yield their
                // value through the when expression; the outcome is the same.
                return FileMessage(
                    socketServerChatMessage.user_id,
                    socketServerChatMessage.display_name,
                    false,
                    null,
                    fileName,
                    parseTime(socketServerChatMessage.created_at),
                    socketServerChatMessage.created_at_ms ?: 0,
                    fileLink,
                    fileSize,
                    socketServerChatMessage.target_user_ids
                )
            }

            else -> throw UnsupportedOperationException("Message type ${socketServerChatMessage.payload_type} not supported")
        }
    }

    /**
     * The file details are serialized with Json.encodeToString, so the outgoing payload is JSON,
     * as the file branch of fromSocketServiceChatMessage expects when reading messages back.
     */
    override suspend fun sendFileMessageSocket(
        fileUrl: String,
        fileName: String,
        fileSize: Long,
        peerIds: List<String>
    ): Result<Unit, ChatFileError> {
        val socketServiceFileMessage = SocketServiceFileMessage(
            link = fileUrl,
            name = fileName,
            size = fileSize
        )

        if (peerIds.isNotEmpty()) {
            sendMessageToPeers(
                messageType = MessageType.FILE.type,
                message = Json.encodeToString(socketServiceFileMessage),
                userIDs = peerIds
            )
        } else {
            sendMessageToRoom(
                messageType = MessageType.FILE.type,
                message = Json.encodeToString(socketServiceFileMessage)
            )
        }

        return Result.Success(Unit)
    }

    /**
     * The overload without peer ids always sends to the room.
     */
    override suspend fun sendFileMessageSocket(
        fileUrl: String,
        fileName: String,
        fileSize: Long
    ): Result<Unit, ChatFileError> {
        val socketServiceFileMessage =
            SocketServiceFileMessage(link = fileUrl, name = fileName, size = fileSize)
        sendMessageToRoom(
            messageType = MessageType.FILE.type,
            message = Json.encodeToString(socketServiceFileMessage)
        )

        return Result.Success(Unit)
    }

    /**
     * Only a thrown socket request yields Failure. A null or undecodable reply yields Success with
     * an empty page and next set to false, so a caller that pages while next is true stops there.
     */
    override suspend fun getMessagesPaginated(
        timestamp: Long,
        size: Int,
        offset: Int,
        reversed: Boolean
    ): Result<GetMessagesResult, String> {
        RtkLogger.debug("ChatController.getMessagesPaginated")

        val request = GetPaginatedChatMessageRoomRequest(
            time_stamp = timestamp,
            page_size = size,
            offset = offset,
            reverse = reversed
        )

        val data = try {
            socketService.request(
                ChatSocketEvent.GET_PAGINATED_MESSAGES.id,
                GetPaginatedChatMessageRoomRequest.ADAPTER.encode(request)
            )
        } catch (e: Exception) {
            RtkLogger.error("ChatController::getMessagesPaginated::socket request failed", e)
            // When the exception has no message, the fixed text is used instead.
            return Result.Failure(e.message ?: "Failed to request messages from server")
        }

        if (data == null) {
            RtkLogger.warn("ChatController::getMessagesPaginated::socket response is null")
            return Result.Success(
                GetMessagesResult(
                    messages = emptyList(),
                    next = false
                )
            )
        }

        val response = try {
            GetPaginatedChatMessageRoomResponse.ADAPTER.decode(data)
        } catch (e: Exception) {
            RtkLogger.warn("ChatController::getMessagesPaginated::failed to decode GetPaginatedChatMessageRoomResponse")
            return Result.Success(
                GetMessagesResult(
                    messages = emptyList(),
                    next = false
                )
            )
        }

        // As in getChatMessages, each message is converted on its own. One message with an
        // unsupported payload_type or a malformed file payload is logged and dropped, so the
        // page may hold fewer messages than the response.
        val messages = response.messages.mapNotNull { msg ->
            try {
                fromSocketServiceChatMessage(msg)
            } catch (e: Exception) {
                RtkLogger.error("ChatController::getMessagesPaginated::error", e)
                null
            }
        }

        // next comes from the server as is, so messages dropped during conversion do not change
        // whether more pages are reported.
        return Result.Success(
            GetMessagesResult(
                messages = messages,
                next = response.next
            )
        )
    }

    /**
     * Uses send rather than request, so no reply is awaited; the reads above use request because
     * they need the returned data.
     */
    internal suspend fun sendMessageToRoom(messageType: Int, message: String) {
        val req = SendChatMessageToRoomRequest(
            message_type = messageType,
            message = message
        )

        socketService.send(
            ChatSocketEvent.SEND_MESSAGE_TO_ROOM.id,
            SendChatMessageToRoomRequest.ADAPTER.encode(req)
        )
    }

    internal suspend fun sendMessageToPeers(
        messageType: Int,
        message: String,
        userIDs: List<String>
    ) {
        // the sender is included so the private message also reaches the local participant
        val peerIds = ArrayList<String>()
        // Copies the caller's list so it is not changed. The own id is appended last, for example
        // [a, b] with own id s becomes [a, b, s]; if the caller already included s, it appears
        // twice.
        peerIds.addAll(userIDs)
        peerIds.add(selfParticipant.id)

        val req = SendChatMessageToPeersRequest(
            peer_ids = peerIds,
            message_type = messageType,
            message = message
        )

        socketService.send(
            ChatSocketEvent.SEND_MESSAGE_TO_PEERS.id,
            SendChatMessageToPeersRequest.ADAPTER.encode(req)
        )
    }

    /**
     * Listens on the same event ids used for sending, so room and peer messages from the socket
     * service arrive under them.
     */
    private fun setupEvents() {
        socketService.subscribe(
            ChatSocketEvent.SEND_MESSAGE_TO_ROOM.id,
            roomMessageEventListener
        )
        socketService.subscribe(
            ChatSocketEvent.SEND_MESSAGE_TO_PEERS.id,
            peerMessageEventListener
        )
    }

    /**
     * Removes only the room listener; the peer listener stays subscribed.
     */
    private fun unSubscribeToSendMessageToRoomEvent() {
        socketService.unsubscribe(
            ChatSocketEvent.SEND_MESSAGE_TO_ROOM.id,
            roomMessageEventListener
        )
    }

    /**
     * Everything is inside one try, so an undecodable payload, an unsupported payload_type or an
     * error in handleMessage is logged and never thrown to the caller.
     */
    internal fun onSocketServiceMessageToPeers(payload: ByteArray) {
        try {
            val event = SendChatMessageToPeersResponse.ADAPTER.decode(payload)

            val scm = event.message

            // A response without a message is ignored without logging.
            if (scm == null)
                return

            // messages belonging to a channel are not handled here
            if (scm.channel_id != null) {
                return
            }

            val msg = fromSocketServiceChatMessage(scm)
            handleMessage(msg)
        } catch (e: Exception) {
            RtkLogger.error("ChatSocketHandler::getPrivateChatMessagesSocketService::error", e)
        }
    }

    /**
     * Same steps as onSocketServiceMessageToPeers, differing only in the response type decoded and
     * the log tag.
     */
    internal fun onSocketServiceMessageToRoom(payload: ByteArray) {
        try {
            val event = SendChatMessageToRoomResponse.ADAPTER.decode(payload)

            val scm = event.message

            if (scm == null)
                return

            // messages belonging to a channel are not handled here
            if (scm.channel_id != null) {
                return
            }

            val msg = fromSocketServiceChatMessage(scm)
            handleMessage(msg)
        } catch (e: Exception) {
            RtkLogger.error("ChatSocketHandler::getChatMessagesSocketService::error", e)
        }
    }
}
