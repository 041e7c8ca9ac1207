/*
 * Serializable wrapper for the iceServers list of IceServerData entries; having no default, the
 * field is required.
 */
package com.mireto.realtimekit.network.models

import kotlinx.serialization.Serializable

@Serializable
data class IceServersWrapper(
    val iceServers: List<IceServerData>,
)
