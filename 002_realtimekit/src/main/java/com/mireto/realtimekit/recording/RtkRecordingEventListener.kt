package com.mireto.realtimekit.recording

import com.mireto.realtimekit.events.ExternalEventListener

/**
 * The callback has an empty default body, so implementers override it only if they need it.
 */
interface RtkRecordingEventListener : ExternalEventListener {
    /**
     * Called when Recording state updated.
     *
     * @param oldState The previous state of the recording.
     * @param newState The new state of the recording.
     */
    fun onRecordingStateChanged(oldState: RecordingState, newState: RecordingState) {
    }
}
