/*
 * Tracks one meeting recording as a local state machine, checks each user request (start, pause,
 * resume, stop) against the recording permission and the current state, calls the API client, and
 * tells listeners about every state change. Server callbacks (recording peer joined or left,
 * paused) also move the state, and they can arrive while a suspend call is waiting. So pause,
 * resume and stop check the state again after the recording handle is fetched. init must run so
 * that the subclass's setupEvents can connect those callbacks. Every request returns a Result and
 * none throws.
 */
package com.mireto.realtimekit.recording

import com.mireto.realtimekit.events.EventEmitter
import com.mireto.realtimekit.network.IApiClient
import com.mireto.realtimekit.network.info.RecordingInfo
import com.mireto.realtimekit.observability.RtkLogger
import com.mireto.realtimekit.utils.Result
import kotlinx.coroutines.CoroutineScope

@Suppress("TooManyFunctions")
internal abstract class RecordingController(
    private val apiClient: IApiClient,
    private val canRecord: Boolean,
    protected val scope: CoroutineScope,
) : EventEmitter<RtkRecordingEventListener>(), IRecordingController {
    /**
     * Cached handle for the current recording. When it is null, pause, resume and stop fetch one
     * with getActiveRecording. It is cleared on stop, when the recording peer leaves, and after
     * any failed request.
     */
    private var recordingInfo: RecordingInfo? = null
    private var recordingState = RecordingState.IDLE

    abstract fun setupEvents()

    fun init() {
        setupEvents()
    }

    /**
     * On success the state stays STARTING. It only becomes RECORDING when onRecordingPeerJoined is
     * called. On an exception the state goes back to IDLE.
     */
    override suspend fun start(): Result<Unit, RecordingError> {
        RtkLogger.info("RealtimeKitRecording::start::")
        if (!canRecord) {
            RtkLogger.debug("RealtimeKitRecording::start::not_permitted")
            return Result.Failure(RecordingError.PermissionDenied)
        }

        if (recordingState != RecordingState.IDLE) {
            RtkLogger.debug("RealtimeKitRecording::start::already_active")
            return Result.Failure(RecordingError.OperationFailed("Recording already in progress."))
        }

        return try {
            updateState(RecordingState.STARTING)
            val result = apiClient.startRecording()
            recordingInfo = result
            Result.Success(Unit)
        } catch (e: Exception) {
            RtkLogger.error("RecordingController::start", e)
            recordingInfo = null
            updateState(RecordingState.IDLE)
            Result.Failure(RecordingError.OperationFailed("Recording start exception."))
        }
    }

    override suspend fun pause(): Result<Unit, RecordingError> {
        RtkLogger.info("RealtimeKitRecording::pause::")
        if (!canRecord) {
            RtkLogger.debug("RealtimeKitRecording::pause::not_permitted")
            return Result.Failure(RecordingError.PermissionDenied)
        }

        if (recordingState != RecordingState.RECORDING) {
            RtkLogger.debug("RealtimeKitRecording::pause::not_recording")
            return Result.Failure(RecordingError.RecordingNotFound)
        }

        return try {
            // Uses the cached handle or fetches and caches one. The fetch suspends, so a callback
            // may change the state meanwhile, which is why the state is checked again below.
            val recording = recordingInfo ?: apiClient.getActiveRecording().also {
                recordingInfo = it
            }
            if (recordingState != RecordingState.RECORDING) {
                return Result.Failure(RecordingError.RecordingNotFound)
            }
            // Pausing passes through STOPPING on its way to PAUSED, so listeners get two events,
            // for example RECORDING→STOPPING and then STOPPING→PAUSED.
            updateState(RecordingState.STOPPING)
            apiClient.pauseRecording(recording)
            updateState(RecordingState.PAUSED)
            Result.Success(Unit)
        } catch (e: Exception) {
            RtkLogger.error("RealtimeKitRecording::pause", e)
            recordingInfo = null
            updateState(RecordingState.RECORDING)
            Result.Failure(RecordingError.OperationFailed("Recording pause exception."))
        }
    }

    override suspend fun resume(): Result<Unit, RecordingError> {
        RtkLogger.info("RealtimeKitRecording::resume::")
        if (!canRecord) {
            RtkLogger.debug("RealtimeKitRecording::resume::not_permitted")
            return Result.Failure(RecordingError.PermissionDenied)
        }

        // Resume is also accepted from IDLE. In that case it relies on getActiveRecording to find
        // a recording on the server.
        if (recordingState != RecordingState.IDLE && recordingState != RecordingState.PAUSED) {
            RtkLogger.debug("RealtimeKitRecording::resume::nothing to resume")
            return Result.Failure(RecordingError.RecordingNotFound)
        }

        return try {
            val recording = recordingInfo ?: apiClient.getActiveRecording().also {
                recordingInfo = it
            }
            if (recordingState != RecordingState.IDLE && recordingState != RecordingState.PAUSED) {
                return Result.Failure(RecordingError.RecordingNotFound)
            }
            // Listeners see STARTING and then RECORDING. If the call fails, the catch below drops
            // the state to IDLE even when it was PAUSED before.
            updateState(RecordingState.STARTING)
            apiClient.resumeRecording(recording)
            updateState(RecordingState.RECORDING)
            Result.Success(Unit)
        } catch (e: Exception) {
            RtkLogger.error("RealtimeKitRecording::resume", e)
            recordingInfo = null
            updateState(RecordingState.IDLE)
            Result.Failure(RecordingError.OperationFailed("Recording resume exception."))
        }
    }

    override suspend fun stop(): Result<Unit, RecordingError> {
        RtkLogger.info("RealtimeKitRecording::stop::")
        if (!canRecord) {
            RtkLogger.debug("RealtimeKitRecording::stop::not_permitted")
            return Result.Failure(RecordingError.PermissionDenied)
        }

        if (recordingState != RecordingState.RECORDING) {
            return Result.Failure(RecordingError.RecordingNotFound)
        }

        return try {
            val recording = recordingInfo ?: apiClient.getActiveRecording().also {
                recordingInfo = it
            }
            if (recordingState != RecordingState.RECORDING) {
                return Result.Failure(RecordingError.RecordingNotFound)
            }
            updateState(RecordingState.STOPPING)
            apiClient.stopRecording(recording)
            // The handle is cleared before the state goes to IDLE, so the next start or resume
            // fetches a fresh one.
            recordingInfo = null
            updateState(RecordingState.IDLE)
            Result.Success(Unit)
        } catch (e: Exception) {
            RtkLogger.error("RealtimeKitRecording::stop", e)
            recordingInfo = null
            // After a failed stop the state goes back to RECORDING and the cache is dropped, so a
            // retry fetches the handle again.
            updateState(RecordingState.RECORDING)
            Result.Failure(RecordingError.OperationFailed("Recording stop exception."))
        }
    }

    override val state: RecordingState get() = recordingState

    /**
     * Does nothing when the state is unchanged, so repeated callbacks such as a second
     * onRecordingPaused send no event. Otherwise listeners get both the old and the new state.
     */
    private fun updateState(newState: RecordingState) {
        val oldState = recordingState
        if (oldState == newState) return

        recordingState = newState

        emitEvent {
            it.onRecordingStateChanged(oldState, newState)
        }
    }

    /**
     * Completes the STARTING state that start() set, or sets RECORDING directly when the recording
     * began elsewhere. With no id, any cached handle is kept.
     */
    internal fun onRecordingPeerJoined(recordingId: String? = null) {
        RtkLogger.debug("RealtimeKitRecording::onRecordingPeerJoined::")
        if (recordingId != null) {
            recordingInfo = RecordingInfo(recordingId)
        }
        updateState(RecordingState.RECORDING)
    }

    /**
     * Resets to IDLE from any state and forgets the handle, so the next start is allowed.
     */
    internal fun onRecordingPeerLeft() {
        RtkLogger.debug("RealtimeKitRecording::onRecordingPeerLeft::")
        recordingInfo = null
        updateState(RecordingState.IDLE)
    }

    internal fun onRecordingPaused() {
        RtkLogger.debug("RealtimeKitRecording::onRecordingPaused::")
        updateState(RecordingState.PAUSED)
    }
}
