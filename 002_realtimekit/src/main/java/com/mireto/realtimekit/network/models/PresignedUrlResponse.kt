/*
 * Serializable wrapper that nests one PresignedUrlData under a field named data.
 */
package com.mireto.realtimekit.network.models

import kotlinx.serialization.Serializable

@Serializable
data class PresignedUrlResponse(
    val data: PresignedUrlData,
)
