/*
 * Pauses the given consumer when mute is true and resumes it otherwise, so one closure covers both
 * directions; the scope argument goes unused.
 */
package com.mireto.realtimekit.media.sfu

import com.mireto.realtimekit.internal.media.webrtc.consumer.Consumer
import kotlinx.coroutines.CoroutineScope

internal class RtkSfuClientToggleConsumerClosure2(
    private val mute: Boolean,
    private val consumer: Consumer,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    if (mute) consumer.pause() else consumer.resume()
  }
}
