/*
 * Serializable meeting data holding only a title, which has no default and so is required.
 */
package com.mireto.realtimekit.network.models

import kotlinx.serialization.Serializable

@Serializable
data class MeetingData(
  val title: String
)
