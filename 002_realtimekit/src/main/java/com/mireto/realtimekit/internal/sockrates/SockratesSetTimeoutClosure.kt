/*
 * Runs a timed wait as a suspend block that can be launched in a CoroutineScope, calling onTimeout
 * only when the time limit expires.
 */
package com.mireto.realtimekit.internal.sockrates

import com.mireto.realtimekit.observability.RtkLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

internal class SockratesSetTimeoutClosure(
    private val timeoutInMillis: Long,
    private val onTimeout: () -> Unit,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            withTimeout(timeoutInMillis, SockratesSetTimeoutClosure1x1())
        } catch (e: TimeoutCancellationException) {
            // This catch must come before the CancellationException one, because
            // TimeoutCancellationException is its subclass and would otherwise be silently
            // ignored.
            onTimeout()
        } catch (ce: CancellationException) {
            // do nothing
        } catch (ex: Exception) {
            RtkLogger.error("Sockrates: setTimeout exception", ex)
        }
    }
}
