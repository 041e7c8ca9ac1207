/*
 * Common fields of every chat message; the class is open so subtypes such as TextMessage and
 * FileMessage can add their content.
 */
package com.mireto.realtimekit.chat

open class ChatMessage(
    val id: String,
    val userId: String,
    val displayName: String,
    val read: Boolean,
    val pinned: Boolean,
    val isEdited: Boolean,
    val pluginId: String?,
    val type: ChatMessageType,
    val time: String,
    val createdAtMillis: Long,
    val targetUserIds: List<String>?,
)
