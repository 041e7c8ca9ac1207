/*
 * Private-chat permission flags for kotlinx.serialization: can_send and can_receive come from
 * snake_case JSON keys, and all four keys are required because no field has a default.
 */
package com.mireto.realtimekit.network.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PrivateChatPreset(
    @SerialName("can_send")
    val canSend: Boolean,
    @SerialName("can_receive")
    val canReceive: Boolean,
    val text: Boolean,
    val files: Boolean,
) {
    companion object
}
