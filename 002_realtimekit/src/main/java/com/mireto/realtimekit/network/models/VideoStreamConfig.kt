/*
 * Pairs integer values for mobile and desktop, serialized under those field names.
 */
package com.mireto.realtimekit.network.models

import kotlinx.serialization.Serializable

@Serializable
data class VideoStreamConfig(val mobile: Int, val desktop: Int)
