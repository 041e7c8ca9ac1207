package com.mireto.realtimekit.media

/**
 * Keeps whether the screen is being captured: [start] and [stop] run their block only on a change,
 * so a repeated call does nothing.
 */
internal class ScreenCapture {
    /**
     * Volatile keeps the flag visible to the thread of the next start or stop call.
     */
    @Volatile
    private var capturing = false

    fun start(onStarted: () -> Unit) {
        if (capturing) return
        capturing = true
        onStarted()
    }

    fun stop(onStopped: () -> Unit) {
        if (!capturing) return
        capturing = false
        onStopped()
    }

    /**
     * The share was already stopped by the media side (e.g. its producer disconnected), so the
     * capture counts as stopped without a [stop] call.
     */
    fun markScreenShareToStopAutomatically() {
        // The block passed to stop is not run here, so the stop side effects are skipped.
        capturing = false
    }
}
