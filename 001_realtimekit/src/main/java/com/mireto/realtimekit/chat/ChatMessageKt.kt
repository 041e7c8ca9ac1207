/*
 * Flattens a ChatMessage into a new string-keyed map, writing the common fields first and then the
 * fields of its concrete subtype. JvmName gives Java callers the facade class ChatMessageKt.
 */
@file:JvmName("ChatMessageKt")

package com.mireto.realtimekit.chat

fun encodeRtkChatMessage(message: ChatMessage): MutableMap<String, Any?> {
    val chatMessageMap = HashMap<String, Any?>()
    chatMessageMap["id"] = message.id
    chatMessageMap["displayName"] = message.displayName
    chatMessageMap["type"] = message.type.name
    chatMessageMap["read"] = message.read
    chatMessageMap["pinned"] = message.pinned
    chatMessageMap["isEdited"] = message.isEdited
    chatMessageMap["user"] = message.userId
    chatMessageMap["pluginId"] = message.pluginId
    chatMessageMap["time"] = message.time
    chatMessageMap["createdAtMillis"] = message.createdAtMillis
    chatMessageMap["targetUserIds"] = message.targetUserIds

    // Subtype keys are added last. FileMessage and ImageMessage both use "link", and a message of
    // any other subtype keeps only the common keys.
    when (message) {
        is FileMessage -> {
            chatMessageMap["name"] = message.name
            chatMessageMap["link"] = message.link
            chatMessageMap["size"] = message.size
        }
        is TextMessage -> {
            chatMessageMap["message"] = message.message
        }
        is ImageMessage -> {
            chatMessageMap["link"] = message.link
        }
    }

    return chatMessageMap
}
