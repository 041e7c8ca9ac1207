/*
 * Suspending function that closes its captured producer with the reason "manually closed",
 * whatever coroutine scope it is called with.
 */
package com.mireto.realtimekit.media.sfu

import com.mireto.realtimekit.internal.media.webrtc.producer.Producer
import kotlinx.coroutines.CoroutineScope

internal class RtkSfuClientRemoveProducerClosure(
    private val producer: Producer
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        producer.close("manually closed")
    }
}
