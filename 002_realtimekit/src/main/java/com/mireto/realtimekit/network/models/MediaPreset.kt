/*
 * Decodes the can_produce field as a string, not a boolean.
 */
package com.mireto.realtimekit.network.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable data class MediaPreset(@SerialName("can_produce") val canProduce: String)
