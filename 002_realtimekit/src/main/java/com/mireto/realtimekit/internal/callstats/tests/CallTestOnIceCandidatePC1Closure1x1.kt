package com.mireto.realtimekit.internal.callstats.tests

import com.shepeliev.webrtckmp.IceCandidate
import kotlinx.coroutines.CoroutineScope

internal class CallTestOnIceCandidatePC1Closure1x1(
    private val callTest: CallTest,
    private val candidate: IceCandidate,
) : suspend (CoroutineScope) -> Unit {
    /**
     * A candidate gathered by PC1 is handed to PC2, the other end of the loopback.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // Without this hand-off PC2 has none of PC1's candidates to connect to.
        callTest.pc2.addIceCandidate(candidate)
    }
}
