/*
 * Serializable holder for a recording's required id string.
 */
package com.mireto.realtimekit.network.models

import kotlinx.serialization.Serializable

@Serializable
data class RecordingData(
    val id: String,
) {

    companion object
}
