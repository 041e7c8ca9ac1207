/*
 * Exposes recording to app code by wrapping a RecordingController. Each action is launched on
 * serialScope and awaits the controller. It then passes the result and the caller's callback to
 * CoroutineUtils.dispatchResult with a main-thread scope. State reads go straight to the
 * controller, and listener support comes from PublicAPIEmitter.
 */
package com.mireto.realtimekit.recording

import com.mireto.realtimekit.events.PublicAPIEmitter
import com.mireto.realtimekit.utils.CoroutineUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class RtkRecording internal constructor(
    internal val recordingController: RecordingController,
    private val serialScope: CoroutineScope
) : PublicAPIEmitter<RtkRecordingEventListener>() {
    override val emitterSuperClass: RecordingController = recordingController

    /**
     * MainScope runs on Dispatchers.Main, so callbacks are dispatched toward the main thread
     * rather than serialScope.
     */
    private val clientResultScope = MainScope()

    val recordingState: RecordingState
        get() = recordingController.state

    fun toMap(): Map<String, Any> {
        val map: MutableMap<String, Any> = HashMap()
        // Stores the enum value itself, not the string map from RecordingState.toMap.
        map["recordingState"] = recordingState
        return map
    }

    fun start(onResult: (result: RecordingError?) -> Unit) {
        serialScope.launch {
            val result = recordingController.start()
            CoroutineUtils.dispatchResult(clientResultScope, result, onResult)
        }
    }

    fun stop(onResult: (result: RecordingError?) -> Unit) {
        serialScope.launch {
            val result = recordingController.stop()
            CoroutineUtils.dispatchResult(clientResultScope, result, onResult)
        }
    }

    fun pause(onResult: (result: RecordingError?) -> Unit) {
        serialScope.launch {
            val result = recordingController.pause()
            CoroutineUtils.dispatchResult(clientResultScope, result, onResult)
        }
    }

    fun resume(onResult: (result: RecordingError?) -> Unit) {
        serialScope.launch {
            val result = recordingController.resume()
            CoroutineUtils.dispatchResult(clientResultScope, result, onResult)
        }
    }
}
