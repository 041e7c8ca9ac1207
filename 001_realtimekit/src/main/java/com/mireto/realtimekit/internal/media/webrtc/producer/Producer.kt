/*
 * Producer wraps one local media track that a HandlerInterface sends, addressing the sender by
 * localId in every handler call. pause, resume, replaceTrack and close change the shared closed,
 * paused and track state, call the handler when the flags ask for it, and emit the matching event
 * on observer. A coroutine launched at construction, and again after each replaceTrack, collects
 * the current track's onEnded and emits TrackEnded. After close, pause and resume return quietly,
 * while getStats, replaceTrack, setMaxSpatialLayer and setRtpEncodingParameters throw.
 */
package com.mireto.realtimekit.internal.media.webrtc.producer

import com.mireto.realtimekit.internal.media.HandlerInterface
import com.mireto.realtimekit.internal.media.logger.IMediaClientLogger
import com.mireto.realtimekit.internal.media.webrtc.SfuEmitData
import com.mireto.realtimekit.internal.media.webrtc.SfuMediaEvents
import com.shepeliev.webrtckmp.MediaStreamTrack
import com.shepeliev.webrtckmp.MediaStreamTrackKind
import com.shepeliev.webrtckmp.MediaStreamTrackState
import com.shepeliev.webrtckmp.RtcStatsReport
import com.shepeliev.webrtckmp.RtpEncodingParameters
import com.shepeliev.webrtckmp.onEnded
import com.shepeliev.webrtckmp.readyState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

class Producer internal constructor(
    options: InternalProducerOptions,
    private val coroutineScope: CoroutineScope,
    private val logger: IMediaClientLogger,
) {
    internal val id: ProducerId = options.id

    internal val localId: String = options.localId

    internal var closed: Boolean = false
        private set

    internal var track: MediaStreamTrack = options.track
        private set

    internal val kind: MediaStreamTrackKind = this.track.kind

    /**
     * With disableTrackOnPause, the starting state mirrors the track, so a track that arrives with
     * enabled=false starts paused=true; without that flag it always starts unpaused.
     */
    internal var paused: Boolean = if (options.disableTrackOnPause) !track.enabled else false
        private set

    internal val appData: Map<String, Any>? = options.appData

    /** Screen share is told apart by the "screenShare" flag in appData. */
    internal val type: ProducerType = when (kind) {
        // A video track whose appData has screenShare=true becomes SCREENSHARE_VIDEO, and one
        // without that flag becomes CAM; audio splits the same way into SCREENSHARE_AUDIO or MIC.
        MediaStreamTrackKind.Video ->
            if (appData?.get("screenShare") == true) ProducerType.SCREENSHARE_VIDEO else ProducerType.CAM
        MediaStreamTrackKind.Audio ->
            if (appData?.get("screenShare") == true) ProducerType.SCREENSHARE_AUDIO else ProducerType.MIC
    }

    internal val handler: HandlerInterface = options.handler

    /**
     * Built with no replay or buffer, so an event emitted while nothing collects is dropped.
     */
    internal val observer = MutableSharedFlow<SfuEmitData>()

    internal var maxSpatialLayer: Long? = null
        private set

    private val stopTracks: Boolean = options.stopTracks

    private val disableTrackOnPause: Boolean = options.disableTrackOnPause

    private val zeroRtpOnPause: Boolean = options.zeroRtpOnPause

    init {
        coroutineScope.launch { handleTrack() }
    }

    internal suspend fun getStats(): RtcStatsReport {
        if (closed) {
            throw IllegalStateException("Producer closed")
        }
        return handler.getSenderStats(localId)
    }

    internal suspend fun close(reason: String = "producer closed") {
        if (closed) {
            return
        }
        logger.traceLog("RtkMediaClient: Producer: close() with reason: $reason")
        // closed is set before the track is stopped, so a second close call returns at the check
        // above.
        closed = true
        destroyTrack()
        // For these two reasons the handler is not asked to stopSending, and the Close event
        // carries no handler result.
        if (reason == "transport closed" || reason == "disconnection cleanup") {
            observer.emit(SfuEmitData(SfuMediaEvents.Close(reason)))
        } else {
            val handlerResult = handler.stopSending(localId)
            observer.emit(SfuEmitData(SfuMediaEvents.Close(reason, handlerResult)))
        }
    }

    internal suspend fun pause() {
        logger.traceLog("RtkMediaClient: Producer: pause() for $id")
        if (closed) {
            logger.traceLog("RtkMediaClient: Producer: pause(): Producer closed")
            return
        }
        paused = true
        if (disableTrackOnPause) {
            track.enabled = false
        }
        if (zeroRtpOnPause) {
            // A null sender track stops RTP from flowing while the local track itself stays
            // untouched.
            handler.replaceTrack(localId, null)
        }
        observer.emit(SfuEmitData(SfuMediaEvents.Pause))
    }

    internal suspend fun resume() {
        logger.traceLog("RtkMediaClient: Producer: resume() for $id")
        if (closed) {
            logger.traceLog("RtkMediaClient: Producer: resume(): Producer closed")
            return
        }
        paused = false
        if (disableTrackOnPause) {
            track.enabled = true
        }
        if (zeroRtpOnPause) {
            // Puts back whatever track is current, including one swapped in by replaceTrack while
            // paused.
            handler.replaceTrack(localId, track)
        }
        observer.emit(SfuEmitData(SfuMediaEvents.Resume))
    }

    internal suspend fun replaceTrack(newTrack: MediaStreamTrack?) {
        logger.traceLog("RtkMediaClient: BaseProducer: replaceTrack() with ${newTrack?.id}")

        if (closed) {
            // With stopTracks the producer owns the tracks it is given, so a rejected new track is
            // stopped before the exception is thrown.
            if (newTrack != null && stopTracks) {
                try {
                    newTrack.stop()
                } catch (error: Exception) {
                    logger.traceError("RtkMediaClient: BaseProducer: error on replaceTrack(): ${error.message}")
                }
            }
            throw IllegalStateException("Producer closed")
        }

        if (newTrack?.readyState is MediaStreamTrackState.Ended) {
            throw IllegalStateException("Track ended")
        }

        // A null newTrack passes the Ended check above, because the safe call yields null, and
        // then fails here with IllegalArgumentException.
        requireNotNull(newTrack) { "replaceTrack: newTrack must not be null" }

        // Do nothing if this is the same track as the current handled one.
        if (newTrack == this.track) {
            logger.traceLog("RtkMediaClient: BaseProducer: replaceTrack(): Same track, ignored")
            return
        }

        // While paused with zeroRtpOnPause the sender keeps its null track, and resume later
        // pushes the new one.
        if (zeroRtpOnPause && paused) {
            // Nothing to do.
        } else {
            handler.replaceTrack(this.localId, newTrack)
        }

        // Destroy the previous track.
        destroyTrack()

        // Set the new track.
        track = newTrack

        // If this Producer was paused/resumed and the state of the new
        // track does not match, fix it.
        if (disableTrackOnPause) {
            // Keeps the new track in step with the pause state, e.g. a paused producer receives
            // the track with enabled=false.
            track.enabled = !paused
        }

        // Handle the effective track.
        coroutineScope.launch { handleTrack() }
    }

    internal suspend fun setMaxSpatialLayer(spatialLayer: Long) {
        if (closed) {
            throw IllegalStateException("closed")
        }
        if (kind != MediaStreamTrackKind.Video) {
            throw UnsupportedOperationException("Not a Video Producer")
        }
        // A repeat value skips the handler call, and the field changes only after the handler call
        // returns.
        if (spatialLayer == maxSpatialLayer) {
            return
        }

        handler.setMaxSpatialLayer(localId, spatialLayer)

        maxSpatialLayer = spatialLayer
    }

    internal suspend fun setRtpEncodingParameters(params: RtpEncodingParameters) {
        if (closed) {
            throw IllegalStateException("Producer closed")
        }
        handler.setRtpEncodingParameters(localId, params)
    }

    private suspend fun handleTrack() {
        // Taking a local copy binds this collector to the track of its launch time, even after
        // replaceTrack reassigns the field.
        val track = this.track
        track.onEnded.collect {
            logger.traceLog("RtkMediaClient: Producer: Track ended event")
            observer.emit(SfuEmitData(SfuMediaEvents.TrackEnded))
        }
    }

    /**
     * destroyTrack reads the track field, so replaceTrack must call it before assigning the new
     * track; stop errors are logged and swallowed so that close and replaceTrack carry on.
     */
    private fun destroyTrack() {
        try {
            if (stopTracks) {
                track.stop()
            }
        } catch (error: Exception) {
            logger.traceError("RtkMediaClient: Producer: error stopping track", error)
        }
    }

    /**
     * Also prints the private option flags, which are otherwise visible only through behaviour.
     */
    override fun toString(): String =
        "Producer(id='$id', localId='$localId', closed=$closed, handler=$handler," +
            " track=$track, kind=$kind, paused=$paused," +
            " maxSpatialLayer=$maxSpatialLayer, stopTracks=$stopTracks," +
            " disableTrackOnPause=$disableTrackOnPause," +
            " zeroRtpOnPause=$zeroRtpOnPause," +
            " appData=$appData," +
            " observer=$observer)"
}
