/*
 * API result for an active livestream: status text, playback URL and optional ingestion
 * credentials.
 */
package com.mireto.realtimekit.livestream

class LivestreamResponse(
  val status: String,
  val playbackUrl: String,
  val ingestionCredentials: LivestreamIngestionCredentials?
)
