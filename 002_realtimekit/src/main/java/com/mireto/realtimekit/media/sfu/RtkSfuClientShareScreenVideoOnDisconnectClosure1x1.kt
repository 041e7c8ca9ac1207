/*
 * On disconnect, disables the client's screen share; the coroutine scope it receives goes unused.
 */
package com.mireto.realtimekit.media.sfu

import kotlinx.coroutines.CoroutineScope

internal class RtkSfuClientShareScreenVideoOnDisconnectClosure1x1(
    private val client: RtkSfuClient,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    client.disableScreenShare()
  }
}
