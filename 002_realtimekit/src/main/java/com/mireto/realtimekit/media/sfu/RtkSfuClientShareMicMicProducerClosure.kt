/*
 * Looks up the microphone producer in a producer map, giving null when there is no microphone
 * entry, including on an empty map.
 */
package com.mireto.realtimekit.media.sfu

import com.mireto.realtimekit.internal.media.webrtc.producer.Producer
import com.mireto.realtimekit.internal.media.webrtc.producer.ProducerType

internal class RtkSfuClientShareMicMicProducerClosure :
    suspend (Map<ProducerType, Producer>) -> Producer? {
  override suspend fun invoke(producers: Map<ProducerType, Producer>): Producer? =
      producers[ProducerType.MIC]
}
