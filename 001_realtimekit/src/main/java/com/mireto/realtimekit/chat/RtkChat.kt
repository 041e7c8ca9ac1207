/*
 * Exposes chat operations to clients by forwarding each call to one BaseChatController and
 * choosing the thread its result comes back on. Message-list getters block the caller until the
 * read runs in serialScope's context, while the limit getters, the filters and text sending call
 * the controller directly on the caller's thread. Pinning, image and file sending, and all fetches
 * launch on serialScope and then hand their result to the main dispatcher, either with
 * withContext(Dispatchers.Main) or by launching in clientResultScope. Edits and deletions take the
 * controller's own callback and re-post it to clientResultScope. Overloads without peerIds forward
 * an empty list to the peer-taking overloads.
 */
package com.mireto.realtimekit.chat

import com.mireto.realtimekit.chat.models.FetchMessagesResult
import com.mireto.realtimekit.chat.models.GetMessagesResult
import com.mireto.realtimekit.chat.models.MessageRateLimit
import com.mireto.realtimekit.events.PublicAPIEmitter
import com.mireto.realtimekit.participants.RtkRemoteParticipant
import com.mireto.realtimekit.platform.RtkUri
import com.mireto.realtimekit.utils.Result
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.datetime.Clock

/**
 * Provides access to the chat service
 */
class RtkChat internal constructor(
    internal val chatController: BaseChatController,
    private val serialScope: CoroutineScope,
) : PublicAPIEmitter<RtkChatEventListener>() {
    /**
     * Overrides the emitter base's controller reference with the same instance used for every chat
     * call, so the two never differ.
     */
    internal override val emitterSuperClass: BaseChatController = chatController
    /**
     * MainScope runs launched callbacks on the main dispatcher under a supervisor job, so a
     * callback that throws does not cancel callbacks launched after it.
     */
    private val clientResultScope = MainScope()

    /**
     * Active chat messages
     * @sample com.mireto.realtimekit.samples.MessageSample.getMessages
     */
    val messages: List<ChatMessage>
        @Api
        get() = runBlocking(serialScope.coroutineContext) {
            // runBlocking with serialScope's context runs this read in that context while the
            // calling thread waits, so the list is read in the same context as the work launched
            // on serialScope.
            chatController.messages
        }

    /**
     * Private chat messages
     */
    fun getPrivateChatMessages(participant: RtkRemoteParticipant): List<ChatMessage> {
        // Unlike the list getters, this runs directly on the caller's thread without going through
        // serialScope.
        return chatController.getPrivateChatMessages(participant)
    }

    val privateChatMessages: List<ChatMessage>
        @Api
        get() = runBlocking(serialScope.coroutineContext) {
            // Read in serialScope's context while the caller waits, exactly like messages.
            chatController.privateChatMessages
        }

    /**
     * The maximum number of characters allowed for a text chat message.
     */
    val characterLimit: Int
        /**
         * Read directly from the controller on the caller's thread; no blocking or hand-off to
         * serialScope.
         */
        @Api
        get() = chatController.characterLimit

    /**
     * The rate limit applied to chat message creation.
     */
    val messageRateLimit: MessageRateLimit
        /**
         * Read directly on the caller's thread, the same as characterLimit.
         */
        @Api
        get() = chatController.messageRateLimit

    /**
     * Pin a message
     * @sample com.mireto.realtimekit.samples.AdvancedMessageSample.pinMessage
     */
    @Api
    fun pin(
        messageId: String,
        onResult: (ChatPinError?) -> Unit,
    ) {
        // Pin and unpin differ only in the flag passed to setPinState: true here, false in unpin.
        setPinState(messageId, pinState = true, onResult = onResult)
    }

    /**
     * Unpin a message
     * @sample com.mireto.realtimekit.samples.AdvancedMessageSample.unpinMessage
     */
    @Api
    fun unpin(
        messageId: String,
        onResult: (ChatPinError?) -> Unit,
    ) {
        // Same path as pin, with the flag set to false.
        setPinState(messageId, pinState = false, onResult = onResult)
    }

    /**
     * Edit a text message
     * @sample com.mireto.realtimekit.samples.AdvancedMessageSample.editTextMessage
     */
    @Api
    fun editTextMessage(
        messageId: String,
        newMessage: String,
        onResult: (ChatEditError?) -> Unit,
    ) {
        // Whatever thread the controller calls back on, the error is re-posted to
        // clientResultScope, so onResult always runs on the main dispatcher; a null error is
        // passed through unchanged.
        chatController.editTextMessage(messageId, newMessage) { error ->
            clientResultScope.launch {
                onResult(error)
            }
        }
    }

    /**
     * Edit an image message
     * @sample com.mireto.realtimekit.samples.AdvancedMessageSample.editImageMessage
     */
    @Api
    fun editImageMessage(
        messageId: String,
        imageUri: RtkUri,
        onResult: (ChatEditError?) -> Unit,
    ) {
        // Same main-thread hand-off of the controller's callback as editTextMessage.
        chatController.editImageMessage(messageId, imageUri) { error ->
            clientResultScope.launch {
                onResult(error)
            }
        }
    }

    /**
     * Edit a file message
     * @sample com.mireto.realtimekit.samples.AdvancedMessageSample.editFileMessage
     */
    @Api
    fun editFileMessage(
        messageId: String,
        fileUri: RtkUri,
        onResult: (ChatEditError?) -> Unit,
    ) {
        // Same main-thread hand-off of the controller's callback as editTextMessage.
        chatController.editFileMessage(messageId, fileUri) { error ->
            clientResultScope.launch {
                onResult(error)
            }
        }
    }

    /**
     * Delete a message
     * @sample com.mireto.realtimekit.samples.AdvancedMessageSample.deleteMessage
     */
    @Api
    fun deleteMessage(
        messageId: String,
        onResult: (ChatDeleteError?) -> Unit,
    ) {
        // Same main-thread hand-off of the controller's callback as editTextMessage.
        chatController.deleteMessage(messageId) { error ->
            clientResultScope.launch {
                onResult(error)
            }
        }
    }

    /**
     * Fetch public messages with pagination
     * @sample com.mireto.realtimekit.samples.AdvancedMessageSample.fetchPublicMessagesPaginated
     */
    @Api
    fun fetchPublicMessages(
        timestamp: Long = Clock.System.now().toEpochMilliseconds(),
        limit: Int,
        reversed: Boolean = true,
        onResult: (Result<FetchMessagesResult, String>) -> Unit,
    ) {
        // The timestamp default is evaluated at each call, so fetchPublicMessages(limit = 20) { }
        // fetches 20 messages from the current epoch millisecond with reversed = true; limit is
        // passed to the controller as size.
        serialScope.launch {
            val result =
                chatController.fetchPublicMessagesPaginated(
                    timestamp = timestamp,
                    size = limit,
                    reversed = reversed,
                )
            // The coroutine stays in serialScope and only switches dispatcher, so it finishes
            // after onResult returns on the main thread.
            withContext(Dispatchers.Main) {
                onResult(result)
            }
        }
    }

    /**
     * Fetch private messages with pagination
     * @sample com.mireto.realtimekit.samples.AdvancedMessageSample.fetchPrivateMessagesPaginated
     */
    @Api
    fun fetchPrivateMessages(
        userId: String,
        timestamp: Long = Clock.System.now().toEpochMilliseconds(),
        limit: Int,
        reversed: Boolean = true,
        onResult: (Result<FetchMessagesResult, String>) -> Unit,
    ) {
        // Same flow as fetchPublicMessages, with userId also passed to the controller.
        serialScope.launch {
            val result =
                chatController.fetchPrivateMessagesPaginated(
                    timestamp = timestamp,
                    size = limit,
                    reversed = reversed,
                    userId = userId,
                )
            withContext(Dispatchers.Main) {
                onResult(result)
            }
        }
    }

    /**
     * Fetch pinned messages with pagination
     * @sample com.mireto.realtimekit.samples.AdvancedMessageSample.fetchPinnedMessagesPaginated
     */
    @Api
    fun fetchPinnedMessages(
        timestamp: Long = Clock.System.now().toEpochMilliseconds(),
        limit: Int,
        reversed: Boolean = true,
        onResult: (Result<FetchMessagesResult, String>) -> Unit,
    ) {
        // Same flow as fetchPublicMessages, asking the controller for pinned messages instead.
        serialScope.launch {
            val result =
                chatController.fetchPinnedMessagesPaginated(
                    timestamp = timestamp,
                    size = limit,
                    reversed = reversed,
                )
            withContext(Dispatchers.Main) {
                onResult(result)
            }
        }
    }

    /**
     * Shared by pin and unpin: pinMessage runs on serialScope, and its Result is turned into a
     * nullable error, where Success gives null and Failure gives its error value.
     */
    private fun setPinState(
        messageId: String,
        pinState: Boolean,
        onResult: (ChatPinError?) -> Unit,
    ) {
        serialScope.launch {
            val result =
                chatController.pinMessage(
                    messageId = messageId,
                    pinned = pinState,
                )
            // The callback is launched separately in clientResultScope, so the serialScope
            // coroutine does not wait for the client's callback to finish.
            clientResultScope.launch {
                when (result) {
                    is Result.Success -> onResult(null)
                    is Result.Failure -> onResult(result.value)
                }
            }
        }
    }

    /**
     * Get all messages by a user, but past messages of meeting text messages
     * @sample com.mireto.realtimekit.samples.MessageSample.getMessagesByUser
     */
    fun getMessagesByUser(userId: String): List<ChatMessage> {
        // Runs directly on the caller's thread and returns the controller's list as is.
        return chatController.getMessagesByUser(userId)
    }

    /**
     * Get all messages of a type, but past messages of meeting text messages
     * @sample com.mireto.realtimekit.samples.MessageSample.getMessagesByType
     */
    fun getMessagesByType(type: ChatMessageType): List<ChatMessage> {
        // Runs directly on the caller's thread, the same as getMessagesByUser.
        return chatController.getMessagesByType(type)
    }

    /**
     * Send a chat message to other participants
     * @sample com.mireto.realtimekit.samples.MessageSample.sendTextMessage
     */
    @Api
    fun sendTextMessage(message: String): ChatTextError? {
        // Forwards with an empty peerIds list, so both overloads share one controller call.
        return sendTextMessage(message = message, peerIds = emptyList())
    }

    fun sendTextMessage(
        message: String,
        peerIds: List<String>,
    ): ChatTextError? {
        // Synchronous: the controller's error, or null, is returned on the caller's thread without
        // going through serialScope.
        return chatController.sendMessageToPeers(message, peerIds)
    }

    /**
     * Send an image message to other participants
     * @sample com.mireto.realtimekit.samples.MessageSample.sendImageMessage
     */
    @Api
    fun sendImageMessage(
        imageUri: RtkUri,
        onResult: (ChatFileError?) -> Unit,
    ) {
        // Forwards with an empty peerIds list to the overload that launches the send.
        sendImageMessage(imageUri = imageUri, peerIds = emptyList(), onResult = onResult)
    }

    fun sendImageMessage(
        imageUri: RtkUri,
        peerIds: List<String>,
        onResult: (ChatFileError?) -> Unit,
    ) {
        // Same flow as setPinState: the send runs on serialScope, then Success becomes null and
        // Failure becomes its ChatFileError on the main dispatcher.
        serialScope.launch {
            val result =
                chatController.sendImageMessageToPeers(
                    imageUri = imageUri,
                    peerIds = peerIds,
                )
            clientResultScope.launch {
                when (result) {
                    is Result.Success -> onResult(null)
                    is Result.Failure -> onResult(result.value)
                }
            }
        }
    }

    /**
     * Send a file message to other participants
     * @sample com.mireto.realtimekit.samples.MessageSample.sendFileMessage
     */
    @Api
    fun sendFileMessage(
        fileUri: RtkUri,
        onResult: (ChatFileError?) -> Unit,
    ) {
        // Forwards with an empty peerIds list to the overload that launches the send.
        sendFileMessage(fileUri = fileUri, peerIds = emptyList(), onResult = onResult)
    }

    fun sendFileMessage(
        fileUri: RtkUri,
        peerIds: List<String>,
        onResult: (ChatFileError?) -> Unit,
    ) {
        // Same flow as sendImageMessage, using the controller's file send.
        serialScope.launch {
            val result =
                chatController.sendFileMessageToPeers(
                    fileUri = fileUri,
                    peerIds = peerIds,
                )
            clientResultScope.launch {
                when (result) {
                    is Result.Success -> onResult(null)
                    is Result.Failure -> onResult(result.value)
                }
            }
        }
    }

    /**
     * Fetch chat messages
     * @param timestamp timestamp in milliseconds from the epoch
     * @sample com.mireto.realtimekit.samples.AdvancedMessageSample.fetchMessagesSample
     */
    @Deprecated(
        "Use getMessages with a (Result<GetMessagesResult, String>) -> Unit callback instead.",
        ReplaceWith(
            "getMessages(timestamp, size, offset, reversed) { result ->\n" +
                "    when (result) {\n" +
                "        is Result.Success -> onResult(result.value, null)\n" +
                "        is Result.Failure -> onResult(null, result.value)\n" +
                "    }\n" +
                "}",
        ),
    )
    /**
     * Adapts the Result callback to two nullable arguments, exactly one of which is set:
     * Success(r) calls onResult(r, null) and Failure("e") calls onResult(null, "e").
     */
    fun getMessages(
        timestamp: Long,
        size: Int,
        offset: Int = 0,
        reversed: Boolean,
        onResult: (GetMessagesResult?, String?) -> Unit,
    ) {
        // The one-parameter lambda resolves to the Result overload, since this overload's callback
        // takes two parameters, so the call does not recurse.
        getMessages(timestamp, size, offset, reversed) { result ->
            when (result) {
                is Result.Success -> onResult(result.value, null)
                is Result.Failure -> onResult(null, result.value)
            }
        }
    }

    /**
     * Offset-based paging.
     */
    fun getMessages(
        timestamp: Long,
        size: Int,
        offset: Int = 0,
        reversed: Boolean,
        onResult: (Result<GetMessagesResult, String>) -> Unit,
    ) {
        // Runs on serialScope and passes timestamp, size, offset and reversed unchanged; offset
        // defaults to 0 when left out.
        serialScope.launch {
            val result =
                chatController.getMessagesPaginated(
                    timestamp = timestamp,
                    size = size,
                    offset = offset,
                    reversed = reversed,
                )
            // Switches to the main dispatcher for the callback while the coroutine stays in
            // serialScope, as the fetch methods do.
            withContext(Dispatchers.Main) {
                onResult(result)
            }
        }
    }

    /**
     * Update the maximum number of characters allowed for a text chat message.
     */
    @Api
    fun setCharacterLimit(characterLimit: Int): ChatConfigError? {
        // Synchronous: returns the controller's ChatConfigError, or null, directly to the caller.
        return chatController.setCharacterLimit(characterLimit)
    }

    /**
     * Update the rate limit applied to chat message creation by the given
     * number of messages within the given interval.
     */
    @Api
    fun setMessageRateLimit(
        maxMessages: Int,
        intervalInSeconds: Long,
    ): ChatConfigError? {
        // Both values go to the controller unchanged, with the interval in seconds as a Long; its
        // error, or null, is returned synchronously.
        return chatController.setRateLimit(maxMessages, intervalInSeconds)
    }
}
