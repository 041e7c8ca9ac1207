/*
 * Serializable envelope whose single data field carries the LivestreamData payload.
 */
package com.mireto.realtimekit.network.models

import kotlinx.serialization.Serializable

@Serializable
data class ActiveLivestreamResponse(
    val data: LivestreamData
)
