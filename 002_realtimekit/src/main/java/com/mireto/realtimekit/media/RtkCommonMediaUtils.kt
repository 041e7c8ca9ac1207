/*
 * Acquires and caches camera, microphone and screen-share media streams through the webrtc-kmp
 * MediaDevices API, blocking the calling thread with runBlocking on each suspending call. The
 * stream getters reuse a cached stream while its first track is live and otherwise request a new
 * one. The track creators take the first track of those streams and keep it, so stop, resume and
 * switch can act on it later. The platform string, set by setPlatform, decides whether size and
 * frame-rate constraints are applied. dispose disables the tracks, releases all three streams and
 * clears them, so later getters request fresh media.
 */
package com.mireto.realtimekit.media

import com.mireto.realtimekit.observability.RtkLogger
import com.shepeliev.webrtckmp.AudioTrack
import com.shepeliev.webrtckmp.FacingMode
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

open class RtkCommonMediaUtils(
    eglBase: EglBase? = null,
    processor: VideoProcessor? = null
): IRtkCommonMediaUtils {
    /**
     * Compared only against the exact value "iOS"; any other value, including this default, gets
     * the 640 by 480 at 30 fps constraints.
     */
    private var platform = "android"
    private var audioTrack: AudioTrack? = null
    private var videoTrack: VideoTrack? = null
    private var videoMediaStream: MediaStream? = null
    private var audioMediaStream: MediaStream? = null
    private var screenshareStream: MediaStream? = null
    /**
     * Chooses the camera side for the next getUserMedia request; switchCamera flips it so a
     * re-created stream keeps the side the user picked.
     */
    private var cameraFacingUser = true

    init {
        // Each instance calls Webrtc.init with the constructor's optional arguments before any
        // stream is requested.
        Webrtc.init(eglBase, processor)
    }

    /**
     * Height 640 with width 480 gives a portrait frame; for "iOS" both return null, so no size
     * constraint is added.
     */
    override fun getVideoHeight(): Int? = if (platform == "iOS") null else 640
    override fun getVideoWidth(): Int? = if (platform == "iOS") null else 480

    override fun getVideoStream(): MediaStream? {
        if (videoMediaStream != null) {
            // Only the first track's ready state is checked
            val videoTrack = videoMediaStream?.videoTracks?.first()
            // A stream whose first track is not live falls through to a new request, which
            // overwrites the cached reference.
            if (videoTrack?.readyState is MediaStreamTrackState.Live) {
                RtkLogger.debug("RealtimeKitCommonMediaUtils::getVideoStream::getUserMedia::stream_exists")
                return videoMediaStream!!
            }
        }

        RtkLogger.debug("RealtimeKitCommonMediaUtils::getVideoStream::getUserMedia")
        // Checks whether a camera is available before requesting video
        val camExists = runBlocking(block = RtkCommonMediaUtilsGetVideoStreamCamExistsClosure())
        if (camExists) {
            runBlocking {
                try {
                    videoMediaStream = MediaDevices.getUserMedia {
                        video {
                                    facingMode(if (cameraFacingUser) FacingMode.User else FacingMode.Environment)
                                    getVideoHeight()?.let { height(it) }
                                    getVideoWidth()?.let { width(it) }
                                    if (platform != "iOS") {
                                        frameRate(30.0)
                                    }

                        }
                    }
                    RtkLogger.debug("RealtimeKitCommonMediaUtils::getVideoStream::getUserMedia::success")
                } catch (e: Exception) {
                    // The failure is logged and swallowed, so videoMediaStream keeps whatever it
                    // held before the request.
                    RtkLogger.error("RealtimeKitCommonMediaUtils::getVideoStream::getUserMedia::error", e)
                }
            }
        }
        return videoMediaStream
    }

    override fun getAudioStream(): MediaStream? {
        if (audioMediaStream != null) {
            // Only the first track's ready state is checked
            val audioTrack = audioMediaStream?.audioTracks?.first()
            if (audioTrack?.readyState is MediaStreamTrackState.Live) {
                RtkLogger.debug("RealtimeKitCommonMediaUtils::getAudioStream::stream_exists")
                return audioMediaStream!!
            }
        }
        RtkLogger.debug("RealtimeKitCommonMediaUtils::getAudioStream::getUserMedia")

        // Unlike video, audio has no device-availability check before the request.
        runBlocking {
            try {
                audioMediaStream = MediaDevices.getUserMedia {
                    audio(true)
                }
                RtkLogger.debug("RealtimeKitCommonMediaUtils::getAudioStream::getUserMedia::success")
            } catch (e: Exception) {
                RtkLogger.error("RealtimeKitCommonMediaUtils::getAudioStream::getUserMedia::error", e)
            }
        }
        return audioMediaStream
    }

    override fun createAudioTrack(): AudioTrack? {
        RtkLogger.info("RealtimeKitCommonMediaUtils::createAudioTrack")
        // Stored so stopAudio and dispose can disable it; stays null when no audio stream could be
        // obtained.
        audioTrack = getAudioStream()?.audioTracks?.first()
        return audioTrack
    }

    override fun createVideoTrack(): VideoTrack? {
        RtkLogger.info("RealtimeKitCommonMediaUtils::createVideoTrack")
        videoTrack = getVideoStream()?.videoTracks?.first()
        return videoTrack
    }

    override fun stopVideo() {
        // Only disables the track; the stream stays open, and resumeVideo re-enables the same
        // track.
        videoTrack?.enabled = false
        RtkLogger.info("RealtimeKitCommonMediaUtils | video stopped")
    }

    override fun stopAudio() {
        audioTrack?.enabled = false
        RtkLogger.info("RealtimeKitCommonMediaUtils | audio stopped")
    }

    override fun getScreenShareStream(): Pair<VideoTrack, MediaStream>? {
        RtkLogger.debug("RealtimeKitCommonMediaUtils::getScreenshareStream")
        try {
            // Calling with no parameters pulls up OS native screen share window.
            val screenShareMediaStream = runBlocking {
                // Blocks until the system prompt resolves; a denial or other exception is caught
                // below and yields null.
                MediaDevices.getDisplayMedia()
            }
            RtkLogger.info("RealtimeKitCommonMediaUtils::getScreenshareStream::gotScreenShareMediaStream")
            // Kept only so dispose can release it.
            screenshareStream = screenShareMediaStream
            return Pair(screenShareMediaStream.videoTracks.first(), screenShareMediaStream)
        } catch (e: Exception) {
            RtkLogger.error("RealtimeKitCommonMediaUtils::getScreenshareStream::getUserMedia::error", e)
            return null
        }
    }

    override fun resumeVideo() {
        videoTrack?.enabled = true
        RtkLogger.debug("RealtimeKitCommonMediaUtils | video resumed")
    }

    override fun switchCamera(deviceId: String?) {
        runBlocking {
            // A missing or disabled track is left on its current camera, and cameraFacingUser is
            // not flipped.
            if (videoTrack != null && videoTrack!!.enabled == true) {
                RtkLogger.info("RealtimeKitCommonMediaUtils | switchCamera | switching camera")
                if (videoTrack != null) videoTrack!!.switchCamera(deviceId)
                cameraFacingUser = !cameraFacingUser
            } else {
                RtkLogger.info("RealtimeKitCommonMediaUtils | switchCamera | video track is not enabled, not switching camera")
            }
        }
    }

    override fun dispose() {
        try {
            // Tracks are disabled first, then their streams are released.
            stopVideo()
            stopAudio()
            videoMediaStream?.release()
            audioMediaStream?.release()
            screenshareStream?.release()
        } catch (e: Exception) {
            RtkLogger.warn("RealtimeKitCommonMediaUtils | dispose mediaStream release failed", e)
        }
        // Cleared even when a release threw, so the next getter call requests new media rather
        // than reusing a released stream.
        videoMediaStream = null
        audioMediaStream = null
        screenshareStream = null
        RtkLogger.info("RealtimeKitCommonMediaUtils | audio/video streams disposed")
    }

    override fun onCameraClosed() {
        // With the reference gone, the next getVideoTrack call goes through createVideoTrack,
        // which reuses the cached stream only if its first track is still live.
        videoTrack = null
    }

    override fun getVideoTrack(): VideoTrack?{
        // For example, a track in the Live state is returned unchanged, while an Ended one
        // triggers createVideoTrack.
        return if (videoTrack != null && videoTrack!!.readyState !is MediaStreamTrackState.Ended) {
            videoTrack
        } else {
            createVideoTrack()
        }
    }

    override fun setPlatform(platform: String) {
        // Affects only later getUserMedia requests; a cached live stream keeps the constraints it
        // was created with.
        this.platform = platform
    }

}
