/*
 * A plain-text chat message: it forwards every shared field to ChatMessage, fixes the type to
 * TEXT, and adds only the message body.
 */
package com.mireto.realtimekit.chat

class TextMessage(
    id: String,
    userId: String,
    displayName: String,
    read: Boolean,
    pinned: Boolean,
    isEdited: Boolean,
    pluginId: String?,
    val message: String,
    time: String,
    createdAtMillis: Long,
    targetUserIds: List<String>?,
) : ChatMessage(
        id = id,
        userId = userId,
        displayName = displayName,
        read = read,
        pinned = pinned,
        isEdited = isEdited,
        pluginId = pluginId,
        type = ChatMessageType.TEXT,
        time = time,
        createdAtMillis = createdAtMillis,
        targetUserIds = targetUserIds,
    )
