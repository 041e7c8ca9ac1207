package com.mireto.realtimekit.chat

/**
 * Represents a plain text message sent by a participant in the chat.
 *
 * A [TextMessage] is a simple chat message consisting only of textual content. It can be sent to one or more
 * specific participants or broadcast to all participants in the meeting.
 *
 * Example:
 * ```
 * val textMessage = TextMessage(
 *     userId = "userId",
 *     displayName = "John Doe",
 *     read = false,
 *     pluginId = null,
 *     message = "Hello, world!",
 *     time = "2024-03-07 10:15",
 *     createdAtMillis = 1709768400000L,
 *     targetUserIds = null // Broadcast to all participants
 * )
 * ```
 *
 * @property message The text content of the message.
 *
 * @see ChatMessage
 * @see ChatMessageType
 */
public class TextMessage(
    userId: String,
    displayName: String,
    read: Boolean,
    pluginId: String?,
    public val message: String,
    time: String,
    createdAtMillis: Long,
    targetUserIds: List<String>?,
) : ChatMessage(
    userId,
    displayName,
    read,
    pluginId,
    ChatMessageType.TEXT,
    time,
    createdAtMillis,
    targetUserIds
)
