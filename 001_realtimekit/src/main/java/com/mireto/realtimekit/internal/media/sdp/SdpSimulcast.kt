/*
 * Holds one required direction and list, plus an optional second pair that defaults to null.
 */
package com.mireto.realtimekit.internal.media.sdp

data class SdpSimulcast(
  val dir1: String,
  val list1: String,
  val dir2: String? = null,
  val list2: String? = null,
)
