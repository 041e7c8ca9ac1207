package com.mireto.realtimekit.livestream

import com.mireto.realtimekit.controllers.IControllerContainer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class RtkLivestream(private val controller: IControllerContainer) {
    /**
     * A shared dispatcher limited to one task at a time runs start and stop in the order they were
     * called, so a stop cannot overtake an earlier start.
     */
    private val serialScope = CoroutineScope(Dispatchers.IO.limitedParallelism(1))
    /**
     * Returns at once; the controller call runs later on the serial thread.
     */
    fun start() {
        serialScope.launch {
            controller.livestreamController.start()
        }
    }

    fun stop() {
        serialScope.launch {
            controller.livestreamController.stop()
        }
    }

    /**
     * Read on the caller's thread each time, so it reflects the controller's current data, not a
     * snapshot.
     */
    val playbackUrl: String?
        get() {
            return controller.livestreamController.livestreamData.playbackUrl
        }
    val state: LivestreamState
        get() {
            return controller.livestreamController.livestreamData.state
        }
}
