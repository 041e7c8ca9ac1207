package com.mireto.realtimekit.self

import kotlinx.coroutines.CoroutineScope

/** Stops the screen share producer once the capture has stopped. */
internal class SelfControllerDisableScreenshareClosure1x1(
    private val selfController: SelfController,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Nothing happens when sfuUtils is null; otherwise a fixed reason text is passed.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // Every stop from this closure reports the same user-initiated reason.
        selfController.sfuUtils?.stopShareScreen("stopped by user")
    }
}
