/*
 * Response holding a success flag and transcript data, which is null when absent.
 */
package com.mireto.realtimekit.network.models

import kotlinx.serialization.Serializable

@Serializable
internal data class ActiveTranscriptApiResponse(
    val success: Boolean,
    val data: ActiveTranscriptData? = null
)
