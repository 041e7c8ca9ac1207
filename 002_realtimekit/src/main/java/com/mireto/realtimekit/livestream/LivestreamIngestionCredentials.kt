/*
 * Plain holder pairing an ingestion server with its stream key.
 */
package com.mireto.realtimekit.livestream

class LivestreamIngestionCredentials(
  val ingestionServer: String,
  val streamKey: String
)
