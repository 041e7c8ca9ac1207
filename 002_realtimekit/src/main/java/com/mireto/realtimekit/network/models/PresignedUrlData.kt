/*
 * Serializable holder for two location strings, named put and get, both required.
 */
package com.mireto.realtimekit.network.models

import kotlinx.serialization.Serializable

@Serializable
data class PresignedUrlData(
    val putLocation: String,
    val getLocation: String,
)
