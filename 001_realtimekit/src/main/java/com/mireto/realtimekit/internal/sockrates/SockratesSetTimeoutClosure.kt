package com.mireto.realtimekit.internal.sockrates

import com.mireto.realtimekit.observability.RtkLogger
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

/**
 * The implementation of `setTimeout` in Kotlin uses `withTimeout`
 * from kotlinx.coroutines.
 * This suspends a coroutine until timeout, and then
 * calls the lambda.
 *
 */
internal class SockratesSetTimeoutClosure(
    private val timeout: Duration,
    private val onTimeout: () -> (Unit),
) : suspend (CoroutineScope) -> Unit {
    /**
     * The catch order matters: TimeoutCancellationException is a CancellationException, so it must
     * be caught first or onTimeout would never run. Other cancellations, such as the scope being
     * cancelled, end silently without calling onTimeout.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            withTimeout(timeout, SockratesSetTimeoutClosure1x1())
        } catch (e: TimeoutCancellationException) {
            onTimeout()
        } catch (e: CancellationException){
            // pass, don't print err
        } catch (e: Exception) {
            // Any other failure is logged and swallowed, so it never reaches the caller's scope.
            RtkLogger.error("Sockrates: setTimeout exception", e)
        }
    }
}
