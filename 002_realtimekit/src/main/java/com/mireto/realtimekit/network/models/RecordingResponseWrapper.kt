/*
 * Serializable wrapper nesting one RecordingData value under the data key.
 */
package com.mireto.realtimekit.network.models

import kotlinx.serialization.Serializable

@Serializable
internal data class RecordingResponseWrapper(val data: RecordingData)
