package com.mireto.realtimekit.network.models

import kotlinx.serialization.Serializable

/**
 * Response payload for start a livestream of a meeting
 * @param data - [LivestreamData]
 */
@Serializable
internal data class StartLivestreamResponse(val data: LivestreamData? = null)
