/*
 * Drives a server-side recording through start, pause, resume and stop calls on the API client,
 * keeping a local state that each call checks and moves. Every state change goes through
 * updateState, which tells registered listeners the old and new state; the protected hooks let a
 * subclass move the state too. The held RecordingInfo is shared by pause, resume and stop, and
 * both stop and onRecordingPeerLeft mark it stale. Each operation refuses without permission,
 * checks the state before and after any fetch, and on an exception logs it and sets a fallback
 * state.
 */
package com.mireto.realtimekit.recording

import com.mireto.realtimekit.events.EventEmitter
import com.mireto.realtimekit.network.ApiClient
import com.mireto.realtimekit.network.info.RecordingInfo
import com.mireto.realtimekit.observability.RtkLogger
import com.mireto.realtimekit.utils.Result
import kotlinx.coroutines.CoroutineScope

abstract class RecordingController(
    private val apiClient: ApiClient,
    private val canRecord: Boolean,
    protected val scope: CoroutineScope,
) : EventEmitter<RtkRecordingEventListener>(), IRecordingController {
    /**
     * Set by a successful start, or fetched from the server on the first pause, resume or stop
     * when none is held yet. After that it is reused until the recording ends, after which pause
     * and stop fetch it again.
     */
    private lateinit var recordingInfo: RecordingInfo
    /**
     * Set when stop succeeds or onRecordingPeerLeft runs; pause and stop then refetch the info
     * before using it and clear this flag.
     */
    private var recordingInfoStale = false
    /**
     * Starts at IDLE and changes only through updateState, so every change reaches listeners.
     */
    private var recordingState = RecordingState.IDLE

    /**
     * Must be called after construction for the subclass's setupEvents to run, since no
     * constructor code calls it.
     */
    fun init() {
        this.setupEvents()
    }

    abstract fun setupEvents()

    override suspend fun start(): Result<Unit, RecordingError> {
        RtkLogger.info("RealtimeKitRecording::start::")
        if (!this.canRecord) {
            RtkLogger.debug("RealtimeKitRecording::start::not_permitted")
            return Result.Failure(RecordingError.PermissionDenied)
        }

        return try {
            // Start leaves the state at STARTING; it reaches RECORDING only when
            // onRecordingPeerJoined runs, so pause and stop return RecordingNotFound until then.
            this.updateState(RecordingState.STARTING)
            recordingInfo = apiClient.startRecording()
            // A fresh info from the start call replaces any stale one.
            recordingInfoStale = false
            Result.Success(Unit)
        } catch (e: Exception) {
            RtkLogger.error("RecordingController::start", e)
            this.updateState(RecordingState.IDLE)
            Result.Failure(RecordingError.OperationFailed("Recording start exception."))
        }
    }

    override suspend fun pause(): Result<Unit, RecordingError> {
        RtkLogger.info("RealtimeKitRecording::pause::")
        if (!this.canRecord) {
            RtkLogger.debug("RealtimeKitRecording::pause::not_permitted")
            return Result.Failure(RecordingError.PermissionDenied)
        }

        if (this.recordingState != RecordingState.RECORDING) {
            RtkLogger.debug("RealtimeKitRecording::pause::not_recording")
            return Result.Failure(RecordingError.RecordingNotFound)
        }

        return try {
            if (!this::recordingInfo.isInitialized || recordingInfoStale) {
                recordingInfo = apiClient.getActiveRecording()
                recordingInfoStale = false
            }

            // The state may have changed while the active recording was fetched
            if (this.recordingState != RecordingState.RECORDING) {
                return Result.Failure(RecordingError.RecordingNotFound)
            }

            // STOPPING marks the call in flight, so a successful pause emits RECORDING to
            // STOPPING, then STOPPING to PAUSED.
            updateState(RecordingState.STOPPING)
            apiClient.pauseRecording(this.recordingInfo)
            updateState(RecordingState.PAUSED)
            Result.Success(Unit)
        } catch (e: Exception) {
            RtkLogger.error("RealtimeKitRecording::pause", e)
            // Any exception, including one from the fetch, sets the state back to RECORDING, the
            // state the first check required.
            updateState(RecordingState.RECORDING)
            Result.Failure(RecordingError.OperationFailed("Recording pause exception."))
        }
    }

    override suspend fun resume(): Result<Unit, RecordingError> {
        RtkLogger.info("RealtimeKitRecording::resume::")
        if (!this.canRecord) {
            RtkLogger.debug("RealtimeKitRecording::resume::not_permitted")
            return Result.Failure(RecordingError.PermissionDenied)
        }

        // IDLE is accepted as well as PAUSED, so a resume that failed and fell back to IDLE can be
        // retried.
        if (this.recordingState != RecordingState.IDLE && this.recordingState != RecordingState.PAUSED) {
            RtkLogger.debug("RealtimeKitRecording::resume::nothing to resume")
            return Result.Failure(RecordingError.RecordingNotFound)
        }

        return try {
            // Only a missing info is fetched here; an info already held is used as is.
            if (!this::recordingInfo.isInitialized) {
                recordingInfo = apiClient.getActiveRecording()
            }

            // The state may have changed while the active recording was fetched
            if (this.recordingState != RecordingState.IDLE && this.recordingState != RecordingState.PAUSED) {
                return Result.Failure(RecordingError.RecordingNotFound)
            }

            updateState(RecordingState.STARTING)
            apiClient.resumeRecording(this.recordingInfo)
            updateState(RecordingState.RECORDING)
            Result.Success(Unit)
        } catch (e: Exception) {
            RtkLogger.error("RealtimeKitRecording::resume", e)
            // Falls back to IDLE whether the call began from IDLE or from PAUSED.
            updateState(RecordingState.IDLE)
            Result.Failure(RecordingError.OperationFailed("Recording resume exception."))
        }
    }

    override suspend fun stop(): Result<Unit, RecordingError> {
        RtkLogger.info("RealtimeKitRecording::stop::")
        if (!this.canRecord) {
            RtkLogger.debug("RealtimeKitRecording::stop::not_permitted")
            return Result.Failure(RecordingError.PermissionDenied)
        }

        if (this.recordingState != RecordingState.RECORDING) {
            return Result.Failure(RecordingError.RecordingNotFound)
        }

        return try {
            if (!this::recordingInfo.isInitialized || recordingInfoStale) {
                recordingInfo = apiClient.getActiveRecording()
                recordingInfoStale = false
            }

            // The state may have changed while the active recording was fetched
            if (this.recordingState != RecordingState.RECORDING) {
                return Result.Failure(RecordingError.RecordingNotFound)
            }

            this.updateState(RecordingState.STOPPING)
            apiClient.stopRecording(this.recordingInfo)
            // Marked stale after the server stop, so a later pause or stop fetches the active
            // recording instead of reusing this info.
            recordingInfoStale = true
            this.updateState(RecordingState.IDLE)
            Result.Success(Unit)
        } catch (e: Exception) {
            RtkLogger.error("RealtimeKitRecording::stop", e)
            updateState(RecordingState.RECORDING)
            Result.Failure(RecordingError.OperationFailed("Recording stop exception."))
        }
    }

    override fun getState(): RecordingState = recordingState

    private fun updateState(newState: RecordingState) {
        val oldState = this.recordingState
        // Equal states emit nothing; for example, onRecordingPeerJoined while already RECORDING
        // sends no event.
        if (oldState == newState) return
        recordingState = newState
        this.emitEvent { it.onRecordingStateChanged(oldState, newState) }
    }

    protected fun onRecordingPeerJoined() {
        RtkLogger.debug("RealtimeKitRecording::onRecordingPeerJoined::")
        this.updateState(RecordingState.RECORDING)
    }

    protected fun onRecordingPeerLeft() {
        RtkLogger.debug("RealtimeKitRecording::onRecordingPeerLeft::")
        // The held info is marked stale before listeners hear of the change to IDLE.
        recordingInfoStale = true
        updateState(RecordingState.IDLE)
    }

    /**
     * Unlike pause, this goes straight to PAUSED without reading or refetching the held info.
     */
    protected fun onRecordingPaused() {
        RtkLogger.debug("RealtimeKitRecording::onRecordingPaused::")
        updateState(RecordingState.PAUSED)
    }
}
