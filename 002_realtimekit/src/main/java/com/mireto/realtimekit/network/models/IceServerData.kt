/*
 * One serializable ICE server entry; only url is required, while the other fields default to null
 * when absent.
 */
package com.mireto.realtimekit.network.models

import kotlinx.serialization.Serializable

@Serializable
data class IceServerData(
    val url: String,
    val username: String? = null,
    val credential: String? = null,
    val credentialType: String? = null,
)
