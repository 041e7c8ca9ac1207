/*
 * Reports whether a producer map holds a screen-share video entry, checking only key presence, so
 * any mapped producer counts as present.
 */
package com.mireto.realtimekit.media.sfu

import com.mireto.realtimekit.internal.media.webrtc.producer.Producer
import com.mireto.realtimekit.internal.media.webrtc.producer.ProducerType

internal class RtkSfuClientStartShareScreenClosure2 :
    suspend (Map<ProducerType, Producer>) -> Boolean {
  override suspend fun invoke(producers: Map<ProducerType, Producer>): Boolean =
      producers.containsKey(ProducerType.SCREENSHARE_VIDEO)
}
