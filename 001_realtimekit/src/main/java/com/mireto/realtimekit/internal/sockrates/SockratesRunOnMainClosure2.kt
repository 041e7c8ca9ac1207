package com.mireto.realtimekit.internal.sockrates

import kotlinx.coroutines.CoroutineScope

/**
 * Runs [block] in the coroutine it is launched in.
 */
internal class SockratesRunOnMainClosure2(
    private val block: () -> Unit
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(coroutineScope: CoroutineScope) {
        // The scope is not used; any exception from block goes to the caller.
        block()
    }
}
