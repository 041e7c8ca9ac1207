/*
 * On disconnect, asks the client to stop screen sharing with a fixed disconnect reason.
 */
package com.mireto.realtimekit.media.sfu

import com.mireto.realtimekit.self.SelfController
import kotlinx.coroutines.CoroutineScope

internal class RtkSfuClientStartShareScreenOnDisconnectClosure1x1(
    private val client: RtkSfuClient,
    private val selfController: SelfController,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    val screenShareStopped = client.stopShareScreen(reason = "Produce_Disconnected")
    // Only a stop that reports success marks the capturer's screen share to stop automatically; a
    // false result leaves the capturer untouched.
    if (screenShareStopped) {
      selfController.capturer.markScreenShareToStopAutomatically()
    }
  }
}
