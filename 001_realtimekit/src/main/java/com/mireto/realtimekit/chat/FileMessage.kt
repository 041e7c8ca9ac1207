/*
 * A chat message that carries a file: it adds the file name, link and size to the shared
 * ChatMessage fields and fixes the type to FILE.
 */
package com.mireto.realtimekit.chat

class FileMessage internal constructor(
    id: String,
    userId: String,
    displayName: String,
    read: Boolean,
    pinned: Boolean,
    isEdited: Boolean,
    pluginId: String?,
    val name: String,
    time: String,
    createdAtMillis: Long,
    val link: String,
    val size: Long,
    targetUserIds: List<String>?,
) : ChatMessage(id, userId, displayName, read, pinned, isEdited, pluginId, ChatMessageType.FILE, time, createdAtMillis, targetUserIds) {
}
