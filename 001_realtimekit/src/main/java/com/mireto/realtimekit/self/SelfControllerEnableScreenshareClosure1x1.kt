package com.mireto.realtimekit.self

import kotlinx.coroutines.CoroutineScope

/** Starts the screen share producer once the capture has started. */
internal class SelfControllerEnableScreenshareClosure1x1(
    private val selfController: SelfController,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Runs startScreenshare. The scope argument is unused.
        selfController.startScreenshare()
    }
}
