/*
 * Suspending function that calls disableCam on the held client, whatever coroutine scope it
 * receives.
 */
package com.mireto.realtimekit.media.sfu

import kotlinx.coroutines.CoroutineScope

internal class RtkSfuClientShareCamOnDisconnectClosure1x1(
    private val client: RtkSfuClient
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        client.disableCam()
    }
}
