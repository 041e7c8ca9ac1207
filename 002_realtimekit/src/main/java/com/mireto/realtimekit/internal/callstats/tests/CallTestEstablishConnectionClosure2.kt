package com.mireto.realtimekit.internal.callstats.tests

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

// Fails the test once the given timeout has elapsed.
internal class CallTestEstablishConnectionClosure2(
    private val timeout: Long,
    private val callTest: CallTest,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // timeout is in milliseconds. If the enclosing coroutine is cancelled first, delay throws
        // and the failure is never reported.
        delay(timeout)
        callTest.testFailed("Time limit exceeded for the test!")
    }
}
