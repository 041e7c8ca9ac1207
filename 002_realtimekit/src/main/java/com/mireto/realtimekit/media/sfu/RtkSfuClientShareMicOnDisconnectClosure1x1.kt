/*
 * Tears down microphone state on disconnect by disabling the mic, then stopping the client's audio
 * activity reporter.
 */
package com.mireto.realtimekit.media.sfu

import kotlinx.coroutines.CoroutineScope

internal class RtkSfuClientShareMicOnDisconnectClosure1x1(
    private val client: RtkSfuClient,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    client.disableMic()
    client.audioActivityReporter?.stop()
    // Clearing the reference makes a later run skip the stop call.
    client.audioActivityReporter = null
  }
}
