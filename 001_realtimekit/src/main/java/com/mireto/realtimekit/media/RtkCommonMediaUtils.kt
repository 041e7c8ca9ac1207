/*
 * Supplies local camera, microphone and screen-share media through webrtckmp's MediaDevices,
 * caching one stream of each kind and reusing it while its first track is live. Camera constraints
 * come from videoQuality, mapped to pixel sizes by dimensionsForQuality, plus videoFrameRate, and
 * are left out when the platform is "iOS". The stream getters request media inside runBlocking, so
 * they block the calling thread until the device answers. stopVideo and resumeVideo only toggle
 * the enabled flag of the held track. dispose releases the streams, and onCameraClosed drops the
 * track so that videoTrack builds a new one.
 */
package com.mireto.realtimekit.media

import com.mireto.realtimekit.observability.RtkLogger
import com.shepeliev.webrtckmp.AudioTrack
import com.shepeliev.webrtckmp.FacingMode
import com.shepeliev.webrtckmp.MediaDeviceKind
import com.shepeliev.webrtckmp.MediaDevices
import com.shepeliev.webrtckmp.MediaStream
import com.shepeliev.webrtckmp.MediaStreamTrackState
import com.shepeliev.webrtckmp.VideoTrack
import com.shepeliev.webrtckmp.audioTracks
import com.shepeliev.webrtckmp.readyState
import com.shepeliev.webrtckmp.videoTracks
import kotlinx.coroutines.runBlocking
import realtimekit.org.webrtc.EglBase
import realtimekit.org.webrtc.VideoProcessor

open class RtkCommonMediaUtils(eglBase: EglBase? = null, processor: VideoProcessor? = null) : IRtkCommonMediaUtils {
    // Video constraints are skipped on "iOS"
    private var platform: String = "android"
    /**
     * Read on each camera request, so a change only affects the next getUserMedia call, never a
     * live cached stream.
     */
    protected var videoQuality: String = "hd"
    protected var videoFrameRate: Int = 30

    companion object {
        const val DEFAULT_QUALITY = "hd"

        data class VideoDimensions(val width: Int, val height: Int)

        /**
         * An unknown name such as "720p" logs a warning and recurses with DEFAULT_QUALITY, giving
         * 1280x720; the recursion stops because "hd" matches a branch.
         */
        internal fun dimensionsForQuality(quality: String): VideoDimensions = when (quality) {
            "qvga" -> VideoDimensions(320, 240)
            "vga"  -> VideoDimensions(640, 480)
            "hd"   -> VideoDimensions(1280, 720)
            "fhd"  -> VideoDimensions(1920, 1080)
            "uhd"  -> VideoDimensions(3840, 2160)
            else   -> {
                RtkLogger.warn("dimensionsForQuality: unknown quality '$quality', falling back to hd")
                dimensionsForQuality(DEFAULT_QUALITY)
            }
        }
    }

    private var audioTrack : AudioTrack? = null
    private var _videoTrack : VideoTrack? = null
    private var videoMediaStream: MediaStream? = null
    private var audioMediaStream: MediaStream? = null
    private var screenshareStream: MediaStream? = null
    /**
     * Decides the facingMode of the next camera request; switchCamera flips it so that a rebuilt
     * stream stays on the side that was switched to.
     */
    private var cameraFacingUser: Boolean = true

    /**
     * Runs on every construction, handing the optional EGL context and frame processor to
     * Webrtc.init before any media is requested.
     */
    init {
        Webrtc.init(eglBase, processor)
    }

    /**
     * Null on "iOS", so the getUserMedia builder's let skips the height constraint entirely.
     */
    override val videoHeight get() = when (platform) {
        "iOS" -> null
        else -> dimensionsForQuality(videoQuality).height
    }

    override val videoWidth get() = when (platform) {
        "iOS" -> null
        else -> dimensionsForQuality(videoQuality).width
    }

    override val videoStream : MediaStream? get() {
        // A cached stream is reused only while its first video track is Live; an ended track
        // forces a fresh getUserMedia request.
        if(videoMediaStream != null && videoMediaStream?.videoTracks?.first()?.readyState is MediaStreamTrackState.Live) {
            RtkLogger.debug("RealtimeKitCommonMediaUtils::getVideoStream::getUserMedia::stream_exists")
            return videoMediaStream!!
        }

        RtkLogger.debug("RealtimeKitCommonMediaUtils::getVideoStream::getUserMedia")
        // Camera media is only requested when a video input device is present
        val camExists = runBlocking {
            MediaDevices.enumerateDevices().any{it.kind == MediaDeviceKind.VideoInput}
        }

        if (camExists) {
            runBlocking {
                try {
                    videoMediaStream = MediaDevices.getUserMedia(
                        builderBlock = {
                            video {
                                facingMode(
                                    if (cameraFacingUser) FacingMode.User
                                    else FacingMode.Environment
                                )
                                videoHeight?.let { height(it) }
                                videoWidth?.let { width(it) }
                                if (platform != "iOS") {
                                    frameRate(videoFrameRate)
                                }
                            }
                        }
                    )
                    RtkLogger.debug("RealtimeKitCommonMediaUtils::getVideoStream::getUserMedia::success")
                }
                catch (e : Exception) {
                    RtkLogger.error("RealtimeKitCommonMediaUtils::getVideoStream::getUserMedia::error", e)
                }
            }
        }

        return videoMediaStream
    }

    override val audioStream : MediaStream? get() {
        // Unlike the camera path, no device check is made before the microphone is requested.
        if(audioMediaStream != null && audioMediaStream?.audioTracks?.first()?.readyState is MediaStreamTrackState.Live) {
            RtkLogger.debug("RealtimeKitCommonMediaUtils::getAudioStream::stream_exists")
            return audioMediaStream!!
        }

        RtkLogger.debug("RealtimeKitCommonMediaUtils::getAudioStream::getUserMedia")
        runBlocking {
            try {
                audioMediaStream = MediaDevices.getUserMedia(
                    builderBlock = {
                        audio(
                            enabled = true
                        )
                    }
                )
                RtkLogger.debug("RealtimeKitCommonMediaUtils::getAudioStream::getUserMedia::success")
            }
            catch (e : Exception) {
                RtkLogger.error("RealtimeKitCommonMediaUtils::getAudioStream::getUserMedia::error", e)
            }
        }

        return audioMediaStream
    }

    override fun createAudioTrack(): AudioTrack? {
        RtkLogger.info("RealtimeKitCommonMediaUtils::createAudioTrack")
        val audioStream = this.audioStream
        // Kept in audioTrack so that stopAudio can later disable the same track.
        audioTrack = audioStream?.audioTracks?.first()
        return audioTrack
    }

    override fun createVideoTrack(): VideoTrack? {
        RtkLogger.info("RealtimeKitCommonMediaUtils::createVideoTrack")
        val videoStream = this.videoStream
        _videoTrack = videoStream?.videoTracks?.first()
        return _videoTrack
    }

    override fun stopVideo() {
        // Only disables the track; the track and its stream stay held, so resumeVideo can turn the
        // same track back on.
        _videoTrack?.enabled = false
        RtkLogger.info("RealtimeKitCommonMediaUtils | video stopped")
    }

    override fun stopAudio() {
        audioTrack?.enabled = false
        RtkLogger.info("RealtimeKitCommonMediaUtils | audio stopped")
    }

    override fun getScreenShareStream(): Pair<VideoTrack, MediaStream>? {
        RtkLogger.debug("RealtimeKitCommonMediaUtils::getScreenshareStream")
        try {
            // Any exception, including a stream with no video track making first() throw, is
            // caught below and turned into a null result.
            val screenShareMediaStream = runBlocking {
                MediaDevices.getDisplayMedia {

                }
            }
            RtkLogger.info("RealtimeKitCommonMediaUtils::getScreenshareStream::gotScreenShareMediaStream")
            // Held only so that dispose can release it.
            screenshareStream = screenShareMediaStream
            return Pair(screenShareMediaStream.videoTracks.first(), screenShareMediaStream)
        }
        catch (e : Exception) {
            RtkLogger.error("RealtimeKitCommonMediaUtils::getScreenshareStream::getUserMedia::error", e)
            return null
        }
    }

    override fun resumeVideo() {
        _videoTrack?.enabled = true
        RtkLogger.debug("RealtimeKitCommonMediaUtils | video resumed")
    }

    override fun switchCamera(deviceId : String?) {
        runBlocking {
            // Switching happens only on an enabled track; with a disabled or missing track,
            // neither the camera nor cameraFacingUser changes.
            if (_videoTrack?.enabled == true) {
                RtkLogger.info("RealtimeKitCommonMediaUtils | switchCamera | switching camera")
                _videoTrack?.switchCamera(deviceId)
                cameraFacingUser = !cameraFacingUser
            } else {
                RtkLogger.info("RealtimeKitCommonMediaUtils | switchCamera | video track is not enabled, not switching camera")
            }
        }
    }

    /**
     * All releases share one try block, so a throw skips the remaining releases; the three fields
     * are nulled afterwards anyway, so the next stream getter requests new media.
     */
    override fun dispose() {
        try {
            stopVideo()
            stopAudio()
            videoMediaStream?.release()
            audioMediaStream?.release()
            screenshareStream?.release()
        } catch (e: Exception) {
            RtkLogger.warn("RealtimeKitCommonMediaUtils | dispose mediaStream release failed", e)
        }
        videoMediaStream = null
        audioMediaStream = null
        screenshareStream = null
        RtkLogger.info("RealtimeKitCommonMediaUtils | audio/video streams disposed")
    }

    override fun onCameraClosed() {
        // Clearing the track makes the next videoTrack read build a new one through
        // createVideoTrack.
        _videoTrack = null
    }

    /**
     * A held track is returned unless it has Ended; otherwise createVideoTrack runs, and it may
     * still reuse a cached stream whose first track is Live.
     */
    override val videoTrack: VideoTrack? get() {
        if(_videoTrack != null && _videoTrack?.readyState !is MediaStreamTrackState.Ended) {
            return _videoTrack
        }
        else{
            return createVideoTrack()
        }
    }

    override fun setPlatform(platform: String) { this.platform = platform }

    override fun getMaxSupportedVideoWidth(): Int {
        return Int.MAX_VALUE
    }

    /**
     * Values are stored without checks; an unknown quality is only caught later by
     * dimensionsForQuality, which falls back to hd.
     */
    override fun setVideoConstraints(quality: String, frameRate: Int) {
        videoQuality = quality
        videoFrameRate = frameRate
        RtkLogger.debug("LocalMediaHandler::video_constraints::quality=$videoQuality frameRate=$videoFrameRate")
    }
}
