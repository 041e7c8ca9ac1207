package com.mireto.realtimekit.chat

import com.mireto.realtimekit.chat.models.FetchMessagesResult
import com.mireto.realtimekit.chat.models.GetMessagesResult
import com.mireto.realtimekit.chat.models.MessageRateLimit
import com.mireto.realtimekit.participants.RtkRemoteParticipant
import com.mireto.realtimekit.platform.RtkUri
import com.mireto.realtimekit.utils.Result

/**
 * Controller interface for managing chat functionality within a RealtimeKit meeting.
 *
 * Provides chat capabilities including message sending, fetching, editing,
 * deletion, pinning, rate limiting, and pagination support.
 */
public interface IChatController {
    /**
     * Gets all public chat messages in the current meeting.
     */
    public val messages: List<ChatMessage>

    /**
     * Gets the private chat messages exchanged with the given participant.
     */
    public fun getPrivateChatMessages(participant: RtkRemoteParticipant): List<ChatMessage>
    /**
     * Gets all private chat messages for all participants in the current meeting.
     */
    public val privateChatMessages: List<ChatMessage>
    /**
     * Gets both public and private messages for a specific user.
     *
     * @param userId In RealtimeKit, it refers to RtkParticipant.userId
     * @return List of ChatMessage from the specified user
     */
    public fun getMessagesByUser(userId: String): List<ChatMessage>
    /**
     * Gets all messages of a specific type.
     *
     * @param type one of [ChatMessageType]
     */
    public fun getMessagesByType(type: ChatMessageType): List<ChatMessage>
    /**
     * Loads chat messages from the server that were sent before you joined the meeting.
     *
     * `loadChatMessages` is a suspend function and must be called from a coroutine.
     *
     * @see [fetchPublicMessagesPaginated]
     */
    public suspend fun loadChatMessages()
    /**
     * Sends a text message to specified peers.
     *
     * Returns `null` if successful or a [ChatTextError] describing the failure.
     *
     * @param message The text content to send
     * @param peerIds List of target peer IDs
     *
     * @return `null` on success, or a [ChatTextError] describing the failure
     *
     * @see [setRateLimit] for configuring rate limiting
     * @see [setCharacterLimit] for configuring character limits
     */
    public fun sendMessageToPeers(
        message: String,
        peerIds: List<String>,
    ): ChatTextError?

    /**
     * Sends an image message to specified peers.
     *
     * @param imageUri File URI reference to the image to send
     * @param peerIds List of target peer IDs
     *
     * @return [Result.Success] on success, or [Result.Failure] with a [ChatFileError]
     *
     * @see [sendMessageToPeers] for text messages
     * @see [sendFileMessageToPeers] for general file types
     */
    public suspend fun sendImageMessageToPeers(
        imageUri: RtkUri,
        peerIds: List<String>,
    ): Result<Unit, ChatFileError>

    /**
     * Sends a file message to specified peers.
     *
     * @param fileUri File URI reference to send
     * @param peerIds List of target peer IDs
     *
     * @return [Result.Success] on success, or [Result.Failure] with a [ChatFileError]
     *
     * @see [sendImageMessageToPeers] for images
     * @see [sendMessageToPeers] for text messages
     */
    public suspend fun sendFileMessageToPeers(
        fileUri: RtkUri,
        peerIds: List<String>,
    ): Result<Unit, ChatFileError>

    /**
     * Fetches a paginated list of chat messages.
     *
     * This is a suspend function so the requests should be made from a coroutine.
     *
     * @param timestamp Base timestamp for pagination (in milliseconds)
     * @param size Maximum number of messages to retrieve
     * @param offset Offset for pagination
     * @param reversed Pagination direction
     *
     * @return [Result] containing [GetMessagesResult], or error string on failure
     *
     * @see [loadChatMessages] for initial load
     */
    public suspend fun getMessagesPaginated(
        timestamp: Long,
        size: Int,
        offset: Int,
        reversed: Boolean,
    ): Result<GetMessagesResult, String>
    /**
     * Fetches a paginated list of public chat messages relative to the specified timestamp.
     *
     * @param timestamp Base timestamp for pagination (in milliseconds)
     * @param size Maximum number of messages to retrieve
     * @param reversed Pagination direction
     *
     * @return [Result] containing [FetchMessagesResult], or error string on failure
     *
     * @see [fetchPrivateMessagesPaginated] to fetch private chat messages with pagination
     * @see [getMessagesPaginated] for combined pagination
     */
    public suspend fun fetchPublicMessagesPaginated(
        timestamp: Long,
        size: Int,
        reversed: Boolean,
    ): Result<FetchMessagesResult, String>
    /**
     * Fetches a paginated list of private chat messages between
     * the current user and another user, relative to the specified timestamp.
     *
     * @param timestamp Base timestamp for pagination (in milliseconds)
     * @param size Maximum number of messages to retrieve
     * @param reversed Pagination direction
     * @param userId the other participant id
     *
     * @return [Result] containing [FetchMessagesResult], or error string on failure
     *
     * @see [fetchPublicMessagesPaginated] to fetch public chat messages with pagination
     * @see [getMessagesPaginated] for combined pagination
     */
    public suspend fun fetchPrivateMessagesPaginated(
        timestamp: Long,
        size: Int,
        reversed: Boolean,
        userId: String,
    ): Result<FetchMessagesResult, String>
    /**
     * Fetches pinned chat messages.
     *
     * @param timestamp Base timestamp for pagination (in milliseconds)
     * @param size Maximum number of messages to retrieve
     * @param reversed Pagination direction
     *
     * @return [Result] containing [FetchMessagesResult], or error string on failure
     *
     * @see [fetchPublicMessagesPaginated] to fetch public chat messages with pagination
     * @see [getMessagesPaginated] for combined pagination
     */
    public suspend fun fetchPinnedMessagesPaginated(
        timestamp: Long,
        size: Int,
        reversed: Boolean,
    ): Result<FetchMessagesResult, String>
    /**
     * Sets the character limit for text messages sent via [sendMessageToPeers].
     *
     * @param characterLimit Maximum number of characters allowed per message
     *
     * @return `null` if successful, or a [ChatConfigError] if the limit is invalid
     *
     * @see [characterLimit] for the current limit
     * @see [sendMessageToPeers] which respects this limit
     */
    public fun setCharacterLimit(characterLimit: Int): ChatConfigError?
    /**
     * Updates the pinned status of a specific message.
     *
     * @param messageId The ID of the message to pin or unpin
     * @param pinned `true` to pin the message, `false` to unpin it
     *
     * @return [Result.Success] on success, or [Result.Failure] with [ChatPinError] on failure
     */
    public suspend fun pinMessage(
        messageId: String,
        pinned: Boolean,
    ): Result<Unit, ChatPinError>
    /**
     * Edits an existing text message.
     *
     * @param messageId The ID of the message to edit
     * @param newMessage The new text content
     *
     * @return [Result.Success] on success, or [Result.Failure] with [ChatEditError] on failure
     *
     * @see [deleteMessageSocket] for deleting messages
     */
    public suspend fun editTextMessageSocket(
        messageId: String,
        newMessage: String,
    ): Result<Unit, ChatEditError>
    /**
     * Edits an existing image message's URL.
     *
     * @param messageId The ID of the message to edit
     * @param imageUrl The new image URL
     *
     * @return [Result.Success] on success, or [Result.Failure] with [ChatEditError] on failure
     */
    public suspend fun editImageMessageSocket(
        messageId: String,
        imageUrl: String,
    ): Result<Unit, ChatEditError>
    /**
     * Edits an existing file message.
     *
     * @param messageId The ID of the message to edit
     * @param fileUrl The new file URL
     * @param fileName The new file name
     * @param fileSize The new file size
     *
     * @return [Result.Success] on success, or [Result.Failure] with [ChatEditError] on failure
     */
    public suspend fun editFileMessageSocket(
        messageId: String,
        fileUrl: String,
        fileName: String,
        fileSize: Long,
    ): Result<Unit, ChatEditError>
    /**
     * Deletes a chat message.
     *
     * @param messageId The ID of the message to delete
     *
     * @return [Result.Success] on success, or [Result.Failure] with [ChatDeleteError] on failure
     *
     * @see [editTextMessageSocket] for editing messages
     */
    public suspend fun deleteMessageSocket(messageId: String): Result<Unit, ChatDeleteError>
    /**
     * Current message rate limit configuration.
     */
    public val messageRateLimit: MessageRateLimit

    /**
     * Gets the current character limit for text messages.
     *
     * @return Maximum character limit
     *
     * @see [setCharacterLimit] to change the limit
     * @see [sendMessageToPeers] for text messages
     */
    public val characterLimit: Int

    /**
     * Configures rate limiting for text messages, with a cooldown. maxMessages messages are
     * allowed within each window of intervalInSeconds seconds. cooldownInSeconds is a further
     * period in seconds, given alongside the window, that shapes how sending resumes once the
     * limit is reached. The two-argument overload below takes the same window without a cooldown.
     * For example, maxMessages = 5 with intervalInSeconds = 10 allows at most five text messages
     * in any ten-second window. The limit applies to [sendMessageToPeers]; image and file messages
     * are sent through separate calls that return [ChatFileError] rather than [ChatTextError].
     * Returns `null` if the configuration is accepted, or a [ChatConfigError] if it is rejected.
     * The current setting can be read from [messageRateLimit].
     */
    public fun setRateLimit(
        maxMessages: Int,
        intervalInSeconds: Long,
        cooldownInSeconds: Long,
    ): ChatConfigError?
    /**
     * Configures rate limiting for text messages.
     *
     * Sets a limit on how many messages can be sent within a time window.
     *
     * @param maxMessages Maximum number of messages allowed per interval
     * @param intervalInSeconds Time window in seconds for the rate limit
     *
     * @return `null` if successful, or a [ChatConfigError]
     */
    public fun setRateLimit(
        maxMessages: Int,
        intervalInSeconds: Long,
    ): ChatConfigError?
}
