/*
 * Serializable wrapper whose only field, data, holds a required PluginDataResponse.
 */
package com.mireto.realtimekit.network.models

import kotlinx.serialization.Serializable

@Serializable
internal data class PluginResponse(
    val data: PluginDataResponse,
)
