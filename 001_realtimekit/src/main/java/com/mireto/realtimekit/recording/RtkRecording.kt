/*
 * Gives callers start, stop, pause and resume without blocking them. Each call launches a
 * coroutine on serialScope that awaits the matching RecordingController action and then passes its
 * result and the caller's callback to CoroutineUtils.dispatchResult along with a MainScope. All
 * recording state lives in the controller, which also backs this emitter.
 */
package com.mireto.realtimekit.recording

import com.mireto.realtimekit.events.PublicAPIEmitter
import com.mireto.realtimekit.utils.CoroutineUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * RtkRecording:
 * ----------------
 * Public API that only enqueues actions onto serialScope.
 * The work and state changes happen inside the RecordingController.
 */
class RtkRecording internal constructor(
    internal val recordingController: RecordingController,
    private val serialScope: CoroutineScope,
) : PublicAPIEmitter<RtkRecordingEventListener>() {
    /**
     * MainScope uses the main dispatcher, so results are delivered through that scope rather than
     * serialScope.
     */
    private val clientResultScope = MainScope()

    internal override val emitterSuperClass = recordingController

    /**
     * Reads through to the controller on every access, so it reflects the latest state rather than
     * a snapshot.
     */
    val recordingState get() = recordingController.state

    /**
     * Returns at once; onResult runs only after the controller's start finishes inside
     * serialScope.
     */
    fun start(onResult: (RecordingError?) -> Unit) {
        serialScope.launch {
            val result = recordingController.start()
            CoroutineUtils.dispatchResult(clientResultScope, result, onResult)
        }
    }

    fun stop(onResult: (RecordingError?) -> Unit) {
        serialScope.launch {
            val result = recordingController.stop()
            CoroutineUtils.dispatchResult(clientResultScope, result, onResult)
        }
    }

    fun pause(onResult: (RecordingError?) -> Unit) {
        serialScope.launch {
            val result = recordingController.pause()
            CoroutineUtils.dispatchResult(clientResultScope, result, onResult)
        }
    }

    fun resume(onResult: (RecordingError?) -> Unit) {
        serialScope.launch {
            val result = recordingController.resume()
            CoroutineUtils.dispatchResult(clientResultScope, result, onResult)
        }
    }
}
