package com.mireto.realtimekit.chat

/**
 * Represents an image chat message containing a visual attachment.
 *
 * Extends [ChatMessage] with the image link.
 */
public class ImageMessage internal constructor(
    id: String,
    userId: String,
    displayName: String,
    read: Boolean,
    pinned: Boolean,
    isEdited: Boolean,
    pluginId: String?,
    public val link: String,
    time: String,
    createdAtMillis: Long,
    targetUserIds: List<String>?,
) : ChatMessage(id, userId, displayName, read, pinned, isEdited, pluginId, ChatMessageType.IMAGE, time, createdAtMillis, targetUserIds) {
}
