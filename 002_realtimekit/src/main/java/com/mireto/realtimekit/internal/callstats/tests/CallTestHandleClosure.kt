/*
 * Wraps a plain ICE-candidate callback as a suspend function type and forwards each candidate
 * unchanged.
 */
package com.mireto.realtimekit.internal.callstats.tests

import com.shepeliev.webrtckmp.IceCandidate

internal class CallTestHandleClosure(
    private val onIceCandidateCallback: (IceCandidate) -> Unit,
) : suspend (IceCandidate) -> Unit {
    override suspend fun invoke(candidate: IceCandidate) {
        onIceCandidateCallback(candidate)
    }
}
