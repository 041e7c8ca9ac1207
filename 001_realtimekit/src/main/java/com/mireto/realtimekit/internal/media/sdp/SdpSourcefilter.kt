/*
 * Groups five required strings from filter mode to source list, all stored unparsed and unchecked.
 */
package com.mireto.realtimekit.internal.media.sdp

data class SdpSourcefilter(
  val filterMode: String,
  val netType: String,
  val addressTypes: String,
  val destAddress: String,
  val srcList: String,
)
