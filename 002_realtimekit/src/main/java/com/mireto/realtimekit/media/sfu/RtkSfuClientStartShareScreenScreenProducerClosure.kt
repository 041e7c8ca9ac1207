/*
 * Looks up the screen-share video producer in a producer map, giving null when absent, so callers
 * must handle a missing producer.
 */
package com.mireto.realtimekit.media.sfu

import com.mireto.realtimekit.internal.media.webrtc.producer.Producer
import com.mireto.realtimekit.internal.media.webrtc.producer.ProducerType

internal class RtkSfuClientStartShareScreenScreenProducerClosure :
    suspend (Map<ProducerType, Producer>) -> Producer? {
  override suspend fun invoke(producers: Map<ProducerType, Producer>): Producer? =
      producers[ProducerType.SCREENSHARE_VIDEO]
}
