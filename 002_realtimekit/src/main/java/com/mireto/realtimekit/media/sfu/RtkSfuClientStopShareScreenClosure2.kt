/*
 * Closes the screen-share video producer found in a producer map, passing along the reason given
 * at construction.
 */
package com.mireto.realtimekit.media.sfu

import com.mireto.realtimekit.internal.media.webrtc.producer.Producer
import com.mireto.realtimekit.internal.media.webrtc.producer.ProducerType

internal class RtkSfuClientStopShareScreenClosure2(
    private val reason: String?,
) : suspend (Map<ProducerType, Producer>) -> Unit? {
  // Yields null when no screen share producer exists.
  override suspend fun invoke(producers: Map<ProducerType, Producer>): Unit? {
    val producer = producers[ProducerType.SCREENSHARE_VIDEO] ?: return null
    // A null reason is turned into an empty string before closing.
    producer.close(reason.orEmpty())
    // Returning Unit rather than null tells the caller a producer was actually closed.
    return Unit
  }
}
