/*
 * Serializable holder for an optional message, which decodes to null when the field is absent.
 */
package com.mireto.realtimekit.network.models

import kotlinx.serialization.Serializable

@Serializable
data class StopLivestreamData(
    val message: String?=null
)
