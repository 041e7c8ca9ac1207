/*
 * Public-chat permission flags with no receive flag; can_send maps from a snake_case key, and
 * every key is required.
 */
package com.mireto.realtimekit.network.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PublicChatPreset(
    @SerialName("can_send")
    val canSend: Boolean,
    val text: Boolean,
    val files: Boolean,
) {

    companion object
}
