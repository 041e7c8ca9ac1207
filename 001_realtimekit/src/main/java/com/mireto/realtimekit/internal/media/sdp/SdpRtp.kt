/*
 * Holds a numeric payload and a codec name, with rate and encoding allowed to be null.
 */
package com.mireto.realtimekit.internal.media.sdp

data class SdpRtp(
  val payload: Long,
  val codec: String,
  val rate: Long?,
  val encoding: String?,
)
