/*
 * A chat message that carries an image link, passes the other fields to ChatMessage with the type
 * fixed to IMAGE, and can only be built within this module.
 */
package com.mireto.realtimekit.chat

class ImageMessage internal constructor(
    userId: String,
    displayName: String,
    read: Boolean,
    pluginId: String?,
    val link: String,
    time: String,
    createdAtMillis: Long,
    targetUserIds: List<String>?,
) : ChatMessage(
        userId = userId,
        displayName = displayName,
        read = read,
        pluginId = pluginId,
        type = ChatMessageType.IMAGE,
        time = time,
        createdAtMillis = createdAtMillis,
        targetUserIds = targetUserIds,
    )
