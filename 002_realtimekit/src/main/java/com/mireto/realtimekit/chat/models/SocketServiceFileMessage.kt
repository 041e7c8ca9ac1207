/*
 * Serializable file reference carrying its link, name and size.
 */
package com.mireto.realtimekit.chat.models

import kotlinx.serialization.Serializable

@Serializable
internal data class SocketServiceFileMessage(
    val link: String,
    val name: String,
    val size: Long
)
