package com.mireto.realtimekit.chat

import com.mireto.realtimekit.chat.models.GetMessagesResult
import com.mireto.realtimekit.chat.models.MessageRateLimit
import com.mireto.realtimekit.participants.RtkRemoteParticipant
import com.mireto.realtimekit.platform.RtkUri
import com.mireto.realtimekit.utils.Result

/**
 * Chat operations for a room: loading and paging group messages, sending text, image and file
 * messages to chosen peers, and setting the character and rate limits that sends are checked
 * against.
 */
interface IChatController {
    /**
     * The current maximum message length, changed through setCharacterLimit. sendMessageToPeers
     * reports an error for text that goes over it.
     */
    val characterLimit: Int

    /***
     * The messages received in a group chat.
     */
    val messages: List<ChatMessage>
    /**
     * Messages exchanged with specific peers, as opposed to group chat. getPrivateChatMessages
     * narrows these to a single participant.
     */
    val privateChatMessages: List<ChatMessage>
    /**
     * The rate limit in effect, set through either setRateLimit overload. It decides when
     * sendMessageToPeers returns a rate-limit error.
     */
    val messageRateLimit: MessageRateLimit

    /***
     * Sets the room UUID.
     */
    fun setRoomUUID(uuid: String)

    /***
     * Used to get messages in group chat
     */
    suspend fun loadChatMessages()

    /***
     * Sends a message to an array of participants.
     * @param message The message to be sent
     * @param peerIds The list of participants, specified by peerIds, who can receive the message
     * @return error specifying what's wrong with the message to be sent, for example:
     * 1. When the [message] contains characters exceeding the provided character limit.
     * [see] [setCharacterLimit]
     *
     * 2. When the rate limit of the number of messages sent per user per interval is exceeded.
     * [see] [setRateLimit]
     */
    fun sendMessageToPeers(
        message: String,
        peerIds: List<String>,
    ): ChatTextError?

    /***
     * Send an image message to an array of participants.
     * @param imageUri The URI of the image to be sent
     * @param peerIds The list of participants, specified by peerIds, who can receive the message
     * @return error specifying what's wrong with the message to be sent.
     */
    suspend fun sendImageMessageToPeers(
        imageUri: RtkUri,
        peerIds: List<String>,
    ): Result<Unit, ChatFileError>

    /***
     * Send a file message to an array of participants.
     * @param fileUri The URI of the file to be sent
     * @param peerIds The list of participants, specified by peerIds, who can receive the message
     * @return error specifying what's wrong with the message to be sent.
     */
    suspend fun sendFileMessageToPeers(
        fileUri: RtkUri,
        peerIds: List<String>,
    ): Result<Unit, ChatFileError>

    /**
     * Returns the private messages exchanged with the given participant. Unlike the paginated
     * fetch, this does not suspend.
     */
    fun getPrivateChatMessages(participant: RtkRemoteParticipant): List<ChatMessage>

    /***
     * Get the messages in a chat group, page by page.
     * @param timestamp The timestamp from which to fetch messages.
     * @param size The number of messages to fetch.
     * @param offset The number of messages to skip.
     * @param reversed Whether to fetch in reverse order.
     * @return A [Result] with a [GetMessagesResult] object
     */
    suspend fun getMessagesPaginated(
        timestamp: Long,
        size: Int,
        offset: Int,
        reversed: Boolean,
    ): Result<GetMessagesResult, String>

    /**
     * Sets the character limit for chat messages.
     * @param characterLimit the maximum number of characters allowed in a message.
     * @return error message indicating what's wrong with the character limit provided.
     */
    fun setCharacterLimit(characterLimit: Int): ChatConfigError?

    /**
     * Specifies the rate limit, in form of the maximum number of messages sent for an interval per user
     * @param maxMessages the maximum number of messages a peer can send in an interval without cooldown
     * @param intervalInSeconds the length of the interval, in seconds, during which the user can send maxMessages messages
     * @param cooldownInSeconds the cooldown period, in seconds, to be applied if the user exceeds the message count
     * @return error message indicating what's wrong with the rate limit provided.
     */
    fun setRateLimit(
        maxMessages: Int,
        intervalInSeconds: Long,
        cooldownInSeconds: Long,
    ): ChatConfigError?

    /**
     * Specifies the rate limit, in form of the maximum number of messages sent for an interval per user
     * @param maxMessages the maximum number of messages a peer can send in that interval
     * @param intervalInSeconds the length of the interval, in seconds, during which the user can send maxMessages messages
     * @return error message indicating what's wrong with the rate limit provided.
     */
    fun setRateLimit(
        maxMessages: Int,
        intervalInSeconds: Long,
    ): ChatConfigError?
}
