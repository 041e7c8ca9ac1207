package com.mireto.realtimekit.network.models

import kotlinx.serialization.Serializable

/**
 * One plugin as the plugins API lists it.
 */
@Serializable
internal data class PluginDataResponse(
    val id: String,
    val name: String,
    val description: String,
    val picture: String,
    val private: Boolean,
    val staggered: Boolean,
    val baseURL: String,
)
