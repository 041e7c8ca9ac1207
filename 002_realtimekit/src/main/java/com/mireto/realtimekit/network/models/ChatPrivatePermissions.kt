package com.mireto.realtimekit.network.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Private chat section of a preset where any key may be missing; a missing key decodes as null.
 */
@Serializable
data class ChatPrivatePermissions(
    @SerialName("can_send")
    val canSend: Boolean? = null,
    @SerialName("can_receive")
    val canReceive: Boolean? = null,
    val text: Boolean? = null,
    val files: Boolean? = null,
)
