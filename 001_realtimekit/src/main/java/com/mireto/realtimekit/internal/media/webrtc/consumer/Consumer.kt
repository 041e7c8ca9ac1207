/*
 * Wraps one received media track and reports its lifecycle through the observer flow. Construction
 * rejects a null id or track and launches a coroutine that forwards the track's end as TrackEnded.
 * Pause and resume toggle track.enabled and emit events; close marks the consumer closed, stops
 * the track unless it is reused, and emits Close.
 */
package com.mireto.realtimekit.internal.media.webrtc.consumer

import com.mireto.realtimekit.internal.media.logger.IMediaClientLogger
import com.mireto.realtimekit.internal.media.webrtc.SfuEmitData
import com.mireto.realtimekit.internal.media.webrtc.SfuMediaEvents
import com.shepeliev.webrtckmp.RtcStatsReport
import com.shepeliev.webrtckmp.onEnded
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

class Consumer(options: ConsumerOptions, coroutineScope: CoroutineScope, private val logger: IMediaClientLogger) {
    /**
     * A missing id fails construction with IllegalArgumentException, and so does a missing track
     * below.
     */
    internal val id: ConsumerId = options.id ?: throw IllegalArgumentException("ConsumerOptions.id must not be null")
    internal val localId: String = options.localId
    private var _closed: Boolean = false
    internal val closed: Boolean get() = this._closed
    internal val track = options.track ?: throw IllegalArgumentException("ConsumerOptions.track must not be null")
    internal val kind = track.kind
    private var _paused: Boolean = options.paused ?: false
    internal val paused: Boolean get() = this._paused
    internal val appData = options.appData
    internal val handler = options.handler
    /**
     * With no replay or buffer, emit suspends until every current subscriber takes the event, and
     * the event is dropped when there are no subscribers.
     */
    internal val observer: MutableSharedFlow<SfuEmitData> = MutableSharedFlow()
    internal val producerId = options.producerId
    internal val ssrc = options.ssrc
    internal var peerId: String = options.producingPeerId
    internal var transportId: String = options.producingTransportId
    private val reuseTrack: Boolean = options.reuseTrack ?: false

    /**
     * Throws once closed; otherwise the handler looks up receiver stats by localId and may return
     * null.
     */
    internal suspend fun getStats(): RtcStatsReport? {
        if (this.closed) {
            throw IllegalStateException("Consumer closed")
        }
        return this.handler.getReceiverStats(this.localId)
    }

    /**
     * A repeated call returns early, so only the first call stops the track and emits Close.
     */
    internal suspend fun close(reason: String) {
        if (this.closed) {
            return
        }
        logger.traceLog("RtkMediaClient: Consumer: close() with reason: $reason")
        this._closed = true
        // Destroy the track.
        if (!this.reuseTrack) {
            this.destroyTrack()
        }
        this.observer.emit(SfuEmitData(SfuMediaEvents.Close(reason)))
    }

    internal suspend fun pause() {
        logger.traceLog("RtkMediaClient: Consumer: pause() for ${this.id}")
        if (this.closed) {
            logger.traceLog("RtkMediaClient: Consumer: pause(): Consumer closed")
            return
        }
        // The current paused state is not checked, so each call emits Pause again; resume behaves
        // the same way.
        this._paused = true
        this.track.enabled = false
        this.observer.emit(SfuEmitData(SfuMediaEvents.Pause))
    }

    internal suspend fun resume() {
        logger.traceLog("RtkMediaClient: Consumer: resume() for ${this.id}")
        if (this.closed) {
            logger.traceLog("RtkMediaClient: Consumer: resume(): Consumer closed")
            return
        }
        this._paused = false
        this.track.enabled = true
        this.observer.emit(SfuEmitData(SfuMediaEvents.Resume))
    }

    /**
     * Keeps collecting for as long as onEnded stays active, emitting TrackEnded for each end
     * event.
     */
    private suspend fun handleTrack() {
        this.track.onEnded.collect {
            logger.traceLog("RtkMediaClient: Consumer: Track ended event")
            this.observer.emit(SfuEmitData(SfuMediaEvents.TrackEnded))
        }
    }

    /**
     * Stop failures are logged and not rethrown, so close still emits Close.
     */
    private fun destroyTrack() {
        try {
            this.track.stop()
        } catch (error: Exception) {
            logger.traceError("RtkMediaClient: Consumer: error stopping track", error)
        }
    }

    override fun toString(): String {
        return "Consumer(id='$id', localId='$localId', producerId='$producerId', closed=$closed, _handler=$handler, track=$track, _reuseTrack=$reuseTrack, paused=$paused, peerId='$peerId', transportId='$transportId', appData=$appData, kind=$kind, ssrc=$ssrc, observer=$observer)"
    }

    /**
     * Declared last so every property, including track and observer, is set before the collector
     * launches.
     */
    init {
        coroutineScope.launch {
            handleTrack()
        }
    }
}
