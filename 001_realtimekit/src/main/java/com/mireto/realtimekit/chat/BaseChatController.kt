/*
 * Keeps a meeting's chat history in memory and checks outgoing chat actions before handing them to
 * abstract socket methods that subclasses implement. Incoming data arrives through
 * handleMultipleMessages, handleMessage, handlePinUpdate, handleMessageEdited and
 * handleMessageDeleted. These change the shared _messages list and then notify
 * RtkChatEventListener subscribers through emitEvent. Sends and edits check permission or
 * ownership, the rate limiter, blank text, the character limit or the image type, upload files
 * through ChatFileUploader, and only then call the socket methods. The public, private and
 * per-user views are filtered from _messages again on every read, so they never hold stale copies.
 */
package com.mireto.realtimekit.chat

import com.mireto.realtimekit.chat.models.FetchMessagesResult
import com.mireto.realtimekit.chat.models.MessageRateLimit
import com.mireto.realtimekit.events.EventEmitter
import com.mireto.realtimekit.events.InternalEvents
import com.mireto.realtimekit.observability.RtkLogger
import com.mireto.realtimekit.participants.RtkRemoteParticipant
import com.mireto.realtimekit.platform.IRtkPlatformUtilsProvider
import com.mireto.realtimekit.platform.PlatformFile
import com.mireto.realtimekit.platform.RtkUri
import com.mireto.realtimekit.self.RtkSelfParticipant
import com.mireto.realtimekit.socket.events.payloadmodel.inbound.WebSocketMeetingPeerUser
import com.mireto.realtimekit.socket.events.payloadmodel.inbound.WebSocketStageStatus
import com.mireto.realtimekit.utils.Result
import com.mireto.realtimekit.utils.TextUtils
import com.mireto.realtimekit.utils.WriteHeavyMutableList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import socket.chat.GetPaginatedChatMessageFilters

/**
 * canSendPrivateChatText and canSendPrivateChatFile gate only sends with a non-empty peer list.
 * Public sends instead read selfParticipant.permissions.chat at the moment of the call, so
 * permission changes there take effect without rebuilding the controller.
 */
internal abstract class BaseChatController(
    private val platformUtilsProvider: IRtkPlatformUtilsProvider,
    private val selfParticipant: RtkSelfParticipant,
    private val canSendPrivateChatText: Boolean,
    private val canSendPrivateChatFile: Boolean,
    private val chatFileUploader: ChatFileUploader,
    private val messageRateLimiter: MessageRateLimiter,
    protected val scope: CoroutineScope,
) : EventEmitter<RtkChatEventListener>(), IChatController, InternalEvents {

    init {
        // The reset flow is collected for as long as scope lives. A reset while the socket is not
        // joined is dropped rather than queued, so listeners are told only about resets they can
        // act on.
        messageRateLimiter.rateLimitResetEvent.onEach {
            if (selfParticipant.socketJoined) {
                emitEvent {
                    it.onMessageRateLimitReset()
                }
            }
        }.launchIn(scope)
    }

    /**
     * Reads the value last accepted by setCharacterLimit, which is 2000 until that method
     * succeeds.
     */
    override val characterLimit: Int
        get() = _characterLimit

    /**
     * Asked of the limiter on every read, so it always reflects the latest setRateLimit call.
     */
    override val messageRateLimit: MessageRateLimit
        get() = messageRateLimiter.getRateLimit()

    /**
     * The room parameters are not used here. Joining only triggers a background reload that
     * replaces the whole local message list.
     */
    override fun onRoomJoined(
        peers: List<WebSocketMeetingPeerUser>,
        pinnedPeerId: String?,
        stageStatus: WebSocketStageStatus,
    ) {
        scope.launch {
            loadChatMessages()
        }
    }

    override fun setRateLimit(maxMessages: Int, intervalInSeconds: Long, cooldownInSeconds: Long): ChatConfigError? {
        return try {
            messageRateLimiter.setRateLimit(maxMessages, intervalInSeconds)
            null
        } catch (e: Exception) {
            ChatConfigError(e.message ?: "Invalid rate limit argument!")
        }
    }

    /**
     * Any exception the limiter throws for bad arguments becomes a ChatConfigError carrying the
     * exception's message, or the fallback text when the message is null. Success returns null.
     */
    override fun setRateLimit(maxMessages: Int, intervalInSeconds: Long): ChatConfigError? {
        return try {
            messageRateLimiter.setRateLimit(maxMessages, intervalInSeconds)
            null
        } catch (e: Exception) {
            ChatConfigError(e.message ?: "Invalid rate limit argument!")
        }
    }

    /**
     * Keeps only messages whose targetUserIds is non-null and empty. A message with null
     * targetUserIds matches neither this view nor privateChatMessages.
     */
    override val messages: List<ChatMessage>
        get() {
            return _messages.filter { it.targetUserIds?.isEmpty() == true }
        }

    /**
     * Private means at least one target user id. This includes messages this participant sent as
     * well as ones it received.
     */
    override val privateChatMessages: List<ChatMessage>
        get() {
            return _messages.filter { it.targetUserIds?.isNotEmpty() == true }
        }

    /**
     * If getChatMessages throws, handleMultipleMessages is never reached, so the previous local
     * list stays intact. The error is only logged and never reaches the caller.
     */
    override suspend fun loadChatMessages() {
        try {
            val messages = getChatMessages()
            handleMultipleMessages(messages)
        } catch (e: Exception) {
            RtkLogger.error("RealtimeKitChat::loadChatMessages::error", e)
        }
    }

    /** This overwrites/replaces any older messages with given {@param newMessages}
     */
    protected fun handleMultipleMessages(newMessages: List<ChatMessage>) {
        // Clearing before adding makes the fetched list replace local state instead of merging
        // with it, so messages that are missing from the fetch disappear.
        _messages.clear()
        _messages.addAll(newMessages)
        // An empty fetch still clears the list but fires no onChatUpdates, so listeners keep
        // showing the last list they were given.
        if (!_messages.isEmpty()) {
            emitEvent {
                it.onChatUpdates(messages)
            }
        }
    }

    /**
     * Appends without checking ids, so a message delivered twice appears twice. Each listener gets
     * onNewChatMessage before onChatUpdates.
     */
    protected fun handleMessage(newMessage: ChatMessage) {
        _messages.add(newMessage)
        emitEvent {
            it.onNewChatMessage(newMessage)
            it.onChatUpdates(messages)
        }
    }

    protected fun handlePinUpdate(updatedMessage: ChatMessage) {
        // Events fire only when replaceFirst reports a match. An update for an id that is not held
        // locally is ignored without notice.
        val replaced = _messages.replaceFirst({ it.id == updatedMessage.id }, updatedMessage)
        if (replaced) {
            emitEvent { it.onChatUpdates(messages) }
        }
    }

    internal fun handleMessageEdited(updatedMessage: ChatMessage) {
        // Same replace-by-id rule as pin updates. Listeners hear onMessageEdited and onChatUpdates
        // only when a local message was actually replaced.
        val replaced = _messages.replaceFirst({ it.id == updatedMessage.id }, updatedMessage)
        if (replaced) {
            emitEvent { it.onMessageEdited(updatedMessage) }
            emitEvent { it.onChatUpdates(messages) }
        }
    }

    internal fun handleMessageDeleted(messageId: String) {
        // removeFirst gives back the removed message or null. A null result means the id was
        // unknown, and then no deletion event is sent.
        val removed = _messages.removeFirst { it.id == messageId }
        if (removed != null) {
            emitEvent { it.onMessageDeleted(messageId) }
            emitEvent { it.onChatUpdates(messages) }
        }
    }

    override suspend fun pinMessage(messageId: String, pinned: Boolean): Result<Unit, ChatPinError> {
        // Client-side guard: private messages cannot be pinned
        val isPrivate = _messages.any { it.id == messageId && it.targetUserIds?.isNotEmpty() == true }
        // The private check can only see messages held locally. An id that is not in _messages
        // passes the guard and goes to the socket.
        if (isPrivate) {
            return Result.Failure(ChatPinError("Private messages cannot be pinned."))
        }
        // On success the message returned by the server replaces the local copy through
        // handlePinUpdate. A socket error string is wrapped in ChatPinError.
        return when (val result = pinMessageSocket(messageId, pinned)) {
            is Result.Success -> {
                handlePinUpdate(result.value)
                Result.Success(Unit)
            }
            is Result.Failure -> Result.Failure(ChatPinError(result.value))
        }
    }

    /**
     * Edit a text/markdown message. Permission: caller must be the sender
     * (userId matches).
     */
    fun editTextMessage(
        messageId: String,
        newMessage: String,
        onResult: (ChatEditError?) -> Unit,
    ) {
        // Sender must own the message
        val ownsMessage = _messages.any { it.id == messageId && it.userId == selfParticipant.userId }
        // Ownership is judged from the local list, so a message the caller sent but which is not
        // loaded locally is rejected. This check and the next two call onResult synchronously, and
        // the socket outcome calls back later from the coroutine.
        if (!ownsMessage) {
            onResult(ChatEditError.PermissionDenied("Only the sender can edit a message."))
            return
        }
        if (newMessage.isBlank()) {
            onResult(ChatEditError.MessageIsBlank())
            return
        }

        // The limit is compared with TextUtils' userPerceivedLength, not String.length. For
        // example, with the limit at 2000 a text measuring 2001 returns
        // CharacterLimitExceeded(2000).
        val messageLength = with(TextUtils) { newMessage.userPerceivedLength }
        if (messageLength > characterLimit) {
            onResult(ChatEditError.CharacterLimitExceeded(characterLimit))
            return
        }

        // The local list is not changed here. The edited message shows up only when the server's
        // update reaches handleMessageEdited.
        scope.launch {
            when (val result = editTextMessageSocket(messageId, newMessage)) {
                is Result.Success -> onResult(null)
                is Result.Failure -> onResult(result.value)
            }
        }
    }

    /**
     * Edit an image message: uploads the new image via the chat file
     * uploader, then sends its URL over the socket for the existing message.
     */
    fun editImageMessage(
        messageId: String,
        imageUri: RtkUri,
        onResult: (ChatEditError?) -> Unit,
    ) {
        val ownsMessage = _messages.any { it.id == messageId && it.userId == selfParticipant.userId }
        if (!ownsMessage) {
            onResult(ChatEditError.PermissionDenied("Only the sender can edit a message."))
            return
        }
        // Ownership is checked synchronously. Reading the file, checking its type and uploading it
        // all happen inside the coroutine, so those failures reach onResult asynchronously.
        scope.launch {
            val file = platformUtilsProvider.platformUtils.getPlatformFile(imageUri)
            if (file == null) {
                onResult(ChatEditError.ReadFailed("Unable to read image file from storage."))
                return@launch
            }
            // The MIME type must exactly match an entry in ACCEPTED_IMAGE_TYPES. A null type or
            // another image format such as GIF is rejected before any upload.
            if (!ACCEPTED_IMAGE_TYPES.contains(file.mimeType)) {
                onResult(ChatEditError.FileFormatNotAllowed("Only JPEG and PNG images are allowed."))
                return@launch
            }
            // The try is the subject of the when. A thrown exception reports UploadFailed and
            // leaves the coroutine, and an UploadFailed result does the same. So uploaded is
            // always the Uploaded case below.
            val uploaded = when (val result = try {
                chatFileUploader.uploadFile(file)
            } catch (_: Exception) {
                onResult(ChatEditError.UploadFailed())
                return@launch
            }) {
                is ChatFileUploader.UploadFileResult.Uploaded -> result
                is ChatFileUploader.UploadFileResult.UploadFailed -> {
                    onResult(ChatEditError.UploadFailed())
                    return@launch
                }
            }
            // Only the uploaded location is sent, and the socket's error value is passed straight
            // to the caller.
            when (val socketResult = editImageMessageSocket(messageId, uploaded.getLocation)) {
                is Result.Success -> onResult(null)
                is Result.Failure -> onResult(socketResult.value)
            }
        }
    }

    /**
     * Edit a file message: uploads the replacement file, then sends its URL,
     * name and size over the socket for the existing message.
     */
    fun editFileMessage(
        messageId: String,
        fileUri: RtkUri,
        onResult: (ChatEditError?) -> Unit,
    ) {
        val ownsMessage = _messages.any { it.id == messageId && it.userId == selfParticipant.userId }
        if (!ownsMessage) {
            onResult(ChatEditError.PermissionDenied("Only the sender can edit a message."))
            return
        }
        // Unlike image edits, no MIME check is made, so a file of any type may replace the
        // message.
        scope.launch {
            val file = platformUtilsProvider.platformUtils.getPlatformFile(fileUri)
            if (file == null) {
                onResult(ChatEditError.ReadFailed("Unable to read file from storage."))
                return@launch
            }
            val uploaded = when (val result = try {
                chatFileUploader.uploadFile(file)
            } catch (_: Exception) {
                onResult(ChatEditError.UploadFailed())
                return@launch
            }) {
                is ChatFileUploader.UploadFileResult.Uploaded -> result
                is ChatFileUploader.UploadFileResult.UploadFailed -> {
                    onResult(ChatEditError.UploadFailed())
                    return@launch
                }
            }
            // The name and size come from the local PlatformFile, not from the upload result.
            when (val socketResult = editFileMessageSocket(
                messageId, uploaded.getLocation, file.name, file.size,
            )) {
                is Result.Success -> onResult(null)
                is Result.Failure -> onResult(socketResult.value)
            }
        }
    }

    /**
     * Delete a message. Permission: caller must be the sender.
     */
    fun deleteMessage(
        messageId: String,
        onResult: (ChatDeleteError?) -> Unit,
    ) {
        // Deletion rests only on local ownership. The local message is removed later, when the
        // server's deletion arrives at handleMessageDeleted.
        val ownsMessage = _messages.any { it.id == messageId && it.userId == selfParticipant.userId }
        if (!ownsMessage) {
            onResult(ChatDeleteError.PermissionDenied("Only the sender can delete a message."))
            return
        }
        scope.launch {
            when (val result = deleteMessageSocket(messageId)) {
                is Result.Success -> onResult(null)
                is Result.Failure -> onResult(result.value)
            }
        }
    }

    /**
     * Pin or unpin a message via the socket.
     * @param chatId the message ID
     * @param pinned true to pin, false to unpin
     * @return the updated ChatMessage
     */
    protected abstract suspend fun pinMessageSocket(chatId: String, pinned: Boolean): Result<ChatMessage, String>

    companion object {
        // Shared by image sends and image edits. Matching is exact and case-sensitive, so a type
        // such as "image/jpg" would not match.
        private val ACCEPTED_IMAGE_TYPES = listOf("image/jpeg", "image/png")

        private const val DEFAULT_CHARACTER_LIMIT: Int = 2000
        private const val ERR_MSG_PERMISSION_DENIED_SEND_TEXT: String = "User does not have permission to send text messages."
        private const val ERR_MSG_PERMISSION_DENIED_SEND_PRIVATE_TEXT: String =
            "User does not have permission to send private text messages."
        // This text describes the range that setCharacterLimit enforces against
        // DEFAULT_CHARACTER_LIMIT.
        private const val ERR_MSG_INVALID_CHAR_LIMIT_INPUT: String = "Must be between 1 and 2000, or -1 for the maximum limit."

        private const val ERR_MSG_PERMISSION_DENIED_SEND_FILE: String = "User does not have permission to send files in public chat."
        private const val ERR_MSG_PERMISSION_DENIED_SEND_FILE_PRIVATE: String =
            "User does not have permission to send files in private chat."
        private const val ERR_MSG_IMG_READ_FAILED: String = "Unable to read image file from storage."
        private const val ERR_MSG_IMG_FORMAT_NOT_ALLOWED: String = "Only JPEG and PNG images are allowed."

        private const val ERR_MSG_CANNOT_PIN_PRIVATE_MESSAGE: String = "Private messages cannot be pinned."
    }
    /**
     * Mutable state read by every text validation. It is changed only through setCharacterLimit.
     */
    private var _characterLimit = DEFAULT_CHARACTER_LIMIT // default to 2k characters
    /**
     * The single store behind every message view. It is replaced by loads and changed one message
     * at a time by the handle methods.
     */
    private val _messages = WriteHeavyMutableList<ChatMessage>()

    /**
     * Checks run in this order: permission, then rate limit, then blank text, then length. A blank
     * or oversized message is therefore rejected only after the rate limiter has already been
     * checked.
     */
    override fun sendMessageToPeers(message: String, peerIds: List<String>): ChatTextError? {
        RtkLogger.debug("RealtimeKitChat::sendTextMessage")

        // An empty peerIds list means a public message. A non-empty one is private and is gated by
        // canSendPrivateChatText instead.
        if (peerIds.isEmpty() && !selfParticipant.permissions.chat.canSendText) {
            RtkLogger.debug("RealtimeKitChat::sendMessageToPeers::public_chat_permission_denied")
            return ChatTextError.PermissionDenied(
                ERR_MSG_PERMISSION_DENIED_SEND_TEXT,
            )
        }

        if (peerIds.isNotEmpty() && !canSendPrivateChatText) {
            RtkLogger.debug("RealtimeKitChat::sendMessageToPeers::private_chat_permission_denied")
            return ChatTextError.PermissionDenied(
                ERR_MSG_PERMISSION_DENIED_SEND_PRIVATE_TEXT,
            )
        }

        // Check rate limit before sending
        when (val rateLimitCheckResult = messageRateLimiter.checkRateLimit()) {
            is MessageRateLimiter.RateLimitCheckResult.LimitBreached -> {
                // The current limit is read again so that the error and the log report the
                // configuration in force at breach time.
                val rateLimit = messageRateLimit
                RtkLogger.warn(
                    "RealtimeKitChat::sendTextMessage::rate limit reached",
                    mapOf(
                        "MaxMessages" to rateLimit.maxMessages.toString(),
                        "Interval" to rateLimit.intervalInSeconds.toString(),
                    ),
                )
                // The caller gets both the configured limit and how long to wait, as reported by
                // the limiter.
                return ChatTextError.RateLimitBreached(
                    rateLimit,
                    rateLimitCheckResult.secondsUntilReset,
                )
            }
            is MessageRateLimiter.RateLimitCheckResult.Allowed -> {
                // Do nothing
            }
        }

        // isBlank treats whitespace-only text such as "   " as blank, in addition to the empty
        // string.
        if (message.isBlank()) {
            return ChatTextError.MessageIsBlank()
        }

        val messageLength = with(TextUtils) { message.userPerceivedLength }
        if (messageLength > characterLimit) {
            return ChatTextError.CharacterLimitExceeded(characterLimit)
        }

        // Send message via socket in background
        scope.launch {
            // The send is fire-and-forget. A null return means validation passed and the send was
            // launched, not that it was delivered, and exceptions here are only logged.
            try {
                sendTextMessageSocket(message, peerIds)
            } catch (e: Exception) {
                RtkLogger.error("BaseChatController: Failed to send text message via socket", e)
            }
        }

        return null // Success
    }

    /**
     * Accepted values are -1 and 1 to 2000. For example, -1 sets the limit to 2000 and 500 sets it
     * to 500, while 0, -5 or 2001 return an error and leave the old limit in place.
     */
    override fun setCharacterLimit(characterLimit: Int): ChatConfigError? =
        if (characterLimit < -1 || characterLimit == 0 || characterLimit > DEFAULT_CHARACTER_LIMIT) {
            ChatConfigError(ERR_MSG_INVALID_CHAR_LIMIT_INPUT)
        } else {
            _characterLimit = if (characterLimit == -1) {
                DEFAULT_CHARACTER_LIMIT
            } else {
                characterLimit
            }

            null // no errors!
        }

    protected abstract suspend fun sendTextMessageSocket(message: String, peerIds: List<String>): Result<Unit, ChatTextError>

    /**
     * Same permission split and rate-limit check as text sends, but this suspends through reading
     * and uploading and returns the outcome as a Result.
     */
    override suspend fun sendFileMessageToPeers(fileUri: RtkUri, peerIds: List<String>): Result<Unit, ChatFileError> {
        RtkLogger.debug("RealtimeKitChat::sendFileMessage")

        if (peerIds.isEmpty() && !selfParticipant.permissions.chat.canSendFiles) {
            RtkLogger.debug("RealtimeKitChat::sendFileMessageToPeers::chat_permission_denied")
            return Result.Failure(ChatFileError.PermissionDenied(ERR_MSG_PERMISSION_DENIED_SEND_FILE))
        }

        if (peerIds.isNotEmpty() && !canSendPrivateChatFile) {
            RtkLogger.debug("RealtimeKitChat::sendFileMessageToPeers::private_chat_permission_denied")
            return Result.Failure(ChatFileError.PermissionDenied(ERR_MSG_PERMISSION_DENIED_SEND_FILE_PRIVATE))
        }

        // Check rate limit before sending
        when (val rateLimitCheckResult = messageRateLimiter.checkRateLimit()) {
            is MessageRateLimiter.RateLimitCheckResult.LimitBreached -> {
                val rateLimit = messageRateLimit
                RtkLogger.warn(
                    "RealtimeKitChat::sendFileMessage::rate limit reached",
                    mapOf(
                        "MaxMessages" to rateLimit.maxMessages.toString(),
                        "Interval" to rateLimit.intervalInSeconds.toString(),
                    ),
                )
                return Result.Failure(
                    ChatFileError.RateLimitBreached(
                        rateLimit,
                        rateLimitCheckResult.secondsUntilReset,
                    ),
                )
            }
            is MessageRateLimiter.RateLimitCheckResult.Allowed -> {
                // Do nothing
            }
        }

        // A URI that cannot be turned into a PlatformFile fails before any upload and reuses the
        // image read-failure text.
        val file = platformUtilsProvider.platformUtils.getPlatformFile(fileUri) ?: run {
            RtkLogger.error("RealtimeKitChat::sendFileMessageToPeers::chat_read_file_failed")
            return Result.Failure(ChatFileError.ReadFailed(ERR_MSG_IMG_READ_FAILED))
        }

        return sendFileMessageInternal(file, peerIds)
    }

    override suspend fun sendImageMessageToPeers(imageUri: RtkUri, peerIds: List<String>): Result<Unit, ChatFileError> {
        RtkLogger.debug("RealtimeKitChat::sendImageMessage")

        // Public image sends need the same canSendFiles permission as file sends. Private ones
        // depend on canSendPrivateChatFile.
        if (peerIds.isEmpty() && !selfParticipant.permissions.chat.canSendFiles) {
            RtkLogger.warn("RealtimeKitChat::sendImageMessageToPeers::permission_denied")
            return Result.Failure(ChatFileError.PermissionDenied(ERR_MSG_PERMISSION_DENIED_SEND_FILE))
        }

        if (peerIds.isNotEmpty() && !canSendPrivateChatFile) {
            RtkLogger.warn("RealtimeKitChat::sendImageMessageToPeers::permission_denied")
            return Result.Failure(ChatFileError.PermissionDenied(ERR_MSG_PERMISSION_DENIED_SEND_FILE_PRIVATE))
        }

        // Check rate limit before sending
        when (val rateLimitCheckResult = messageRateLimiter.checkRateLimit()) {
            is MessageRateLimiter.RateLimitCheckResult.LimitBreached -> {
                val rateLimit = messageRateLimit
                RtkLogger.warn(
                    "RealtimeKitChat::sendImageMessage::rate limit reached",
                    mapOf(
                        "MaxMessages" to rateLimit.maxMessages.toString(),
                        "Interval" to rateLimit.intervalInSeconds.toString(),
                    ),
                )
                return Result.Failure(
                    ChatFileError.RateLimitBreached(
                        rateLimit,
                        rateLimitCheckResult.secondsUntilReset,
                    ),
                )
            }
            is MessageRateLimiter.RateLimitCheckResult.Allowed -> {
                // Do nothing
            }
        }

        // Reading happens after the permission and rate-limit checks, so a denied or throttled
        // call never touches storage.
        val file = platformUtilsProvider.platformUtils.getPlatformFile(imageUri) ?: run {
            RtkLogger.error("RealtimeKitChat::sendImageMessage::cannot read file")
            return Result.Failure(ChatFileError.ReadFailed(ERR_MSG_IMG_READ_FAILED))
        }

        return sendImageMessageInternal(file, peerIds)
    }

    private suspend fun sendImageMessageInternal(
        file: PlatformFile,
        peerIds: List<String>,
    ): Result<Unit, ChatFileError> {
        // The MIME type is checked here rather than in the caller, so an unsupported image is
        // rejected before the uploader is contacted.
        val imageType: String? = file.mimeType

        if (!ACCEPTED_IMAGE_TYPES.contains(imageType)) {
            RtkLogger.error("sendImageMessage::image type $imageType not supported")
            return Result.Failure(ChatFileError.FileFormatNotAllowed(ERR_MSG_IMG_FORMAT_NOT_ALLOWED))
        }

        // A thrown upload error and an UploadFailed result both give the same
        // ChatFileError.UploadFailed. Only the second one logs a reason.
        val uploadImageResult: ChatFileUploader.UploadFileResult = try {
            chatFileUploader.uploadFile(file)
        } catch (e: Exception) {
            return Result.Failure(ChatFileError.UploadFailed())
        }

        return when (uploadImageResult) {
            is ChatFileUploader.UploadFileResult.Uploaded -> {
                // The socket call receives the uploaded location, and Success is returned once
                // that call finishes.
                sendImageMessageSocket(uploadImageResult.getLocation, peerIds)
                Result.Success(Unit)
            }
            is ChatFileUploader.UploadFileResult.UploadFailed -> {
                RtkLogger.error("RealtimeKitChat::sendImageMessage::${uploadImageResult.reason}")

                Result.Failure(ChatFileError.UploadFailed())
            }
        }
    }

    protected abstract suspend fun sendImageMessageSocket(path: String, peerIds: List<String>): Result<Unit, ChatFileError>

    private suspend fun sendFileMessageInternal(
        file: PlatformFile,
        peerIds: List<String>,
    ): Result<Unit, ChatFileError> {
        // No type filter applies here, so any readable file is uploaded.
        val uploadFileResult = try {
            chatFileUploader.uploadFile(file)
        } catch (_: Exception) {
            return Result.Failure(ChatFileError.UploadFailed())
        }

        return when (uploadFileResult) {
            is ChatFileUploader.UploadFileResult.Uploaded -> {
                // The four-argument socket overload carries the peer ids, so the same path serves
                // both public and private file sends.
                sendFileMessageSocket(uploadFileResult.getLocation, file.name, file.size, peerIds)
                Result.Success(Unit)
            }
            is ChatFileUploader.UploadFileResult.UploadFailed -> {
                RtkLogger.error("RealtimeKitChat::sendFileMessage::failure_upload_file")
                Result.Failure(ChatFileError.UploadFailed())
            }
        }
    }

    protected abstract suspend fun sendFileMessageSocket(
        fileUrl: String,
        fileName: String,
        fileSize: Long,
        peerIds: List<String>,
    ): Result<Unit, ChatFileError>

    protected abstract suspend fun sendFileMessageSocket(
        fileUrl: String,
        fileName: String,
        fileSize: Long,
    ): Result<Unit, ChatFileError>

    /**
     * checkNotNull throws IllegalStateException when t is null. Otherwise the platform formatter
     * gets 1000 times t; for example, 90 becomes 90000.
     */
    protected fun parseTime(t: Long?): String {
        return platformUtilsProvider.platformUtils.getUserDisplayableTime(checkNotNull(t) { "Message time is null" } * 1000)
    }

    /**
     * Both the given participant and this participant must be among the targets. For example,
     * targets [A, self, C] match participant A, while [A, C] do not.
     */
    override fun getPrivateChatMessages(participant: RtkRemoteParticipant): List<ChatMessage> {
        return _messages.filter {
            it.targetUserIds?.let { sentTo ->
                sentTo.contains(participant.userId) && sentTo.contains(selfParticipant.userId)
            } == true
        }
    }

    /**
     * Matches on the sender's userId across public and private messages alike.
     */
    override fun getMessagesByUser(userId: String): List<ChatMessage> {
        return _messages.filter { it.userId == userId }
    }

    override fun getMessagesByType(type: ChatMessageType): List<ChatMessage> {
        return _messages.filter { it.type == type }
    }

    override suspend fun fetchPublicMessagesPaginated(
        timestamp: Long,
        size: Int,
        reversed: Boolean,
    ): Result<FetchMessagesResult, String> {
        // A null filter requests public messages. Paginated results go back to the caller and are
        // not merged into _messages.
        return fetchMessagesPaginatedSocket(timestamp, size, reversed, null)
    }

    override suspend fun fetchPrivateMessagesPaginated(
        timestamp: Long,
        size: Int,
        reversed: Boolean,
        userId: String,
    ): Result<FetchMessagesResult, String> {
        // Restricts the page to the given userId through the filter's user field. Results are not
        // stored locally either.
        return fetchMessagesPaginatedSocket(
            timestamp,
            size,
            reversed,
            GetPaginatedChatMessageFilters(user = userId),
        )
    }

    override suspend fun fetchPinnedMessagesPaginated(
        timestamp: Long,
        size: Int,
        reversed: Boolean,
    ): Result<FetchMessagesResult, String> {
        return fetchMessagesPaginatedSocket(
            timestamp,
            size,
            reversed,
            GetPaginatedChatMessageFilters(true),
        )
    }

    /**
     * Whatever this returns becomes the entire local history through loadChatMessages, so it
     * should return the full current list.
     */
    protected abstract suspend fun getChatMessages(): List<ChatMessage>

    protected abstract suspend fun fetchMessagesPaginatedSocket(
        timestamp: Long,
        size: Int,
        reversed: Boolean,
        filters: GetPaginatedChatMessageFilters?,
    ): Result<FetchMessagesResult, String>
}
