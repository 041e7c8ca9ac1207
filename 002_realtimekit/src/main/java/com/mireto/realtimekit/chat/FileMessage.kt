/*
 * A chat message for a shared file that adds name, link and size to the base message fields and
 * fixes the type to FILE; its internal constructor limits creation to this module.
 */
package com.mireto.realtimekit.chat

class FileMessage internal constructor(
    userId: String,
    displayName: String,
    read: Boolean,
    pluginId: String?,
    val name: String,
    time: String,
    createdAtMillis: Long,
    val link: String,
    val size: Long,
    targetUserIds: List<String>?,
) : ChatMessage(
        userId = userId,
        displayName = displayName,
        read = read,
        pluginId = pluginId,
        type = ChatMessageType.FILE,
        time = time,
        createdAtMillis = createdAtMillis,
        targetUserIds = targetUserIds,
    )
