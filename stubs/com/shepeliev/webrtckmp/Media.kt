// Stand-in for the WebRTC engine's tracks, streams and capture devices (com.shepeliev.webrtckmp,
// not served here). Devices are a microphone and a front and back camera; a track lives until
// stop(), and its stream hands it out until release().
package com.shepeliev.webrtckmp

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.take
import java.util.UUID

sealed interface MediaStreamTrackState {
    object Live : MediaStreamTrackState
    object Ended : MediaStreamTrackState
}

open class MediaStreamTrack internal constructor(val id: String, val kind: MediaStreamTrackKind) {
    var enabled: Boolean = true
    internal val state = MutableStateFlow<MediaStreamTrackState>(MediaStreamTrackState.Live)

    /**
     * Only marks the track Ended, which onEnded then reports; unlike the library, it stops no
     * capture, since no device is ever opened.
     */
    fun stop() {
        state.value = MediaStreamTrackState.Ended
    }
}

val MediaStreamTrack.readyState: MediaStreamTrackState get() = state.value

val MediaStreamTrack.onEnded: Flow<Unit>
    get() = state.filter { it is MediaStreamTrackState.Ended }.take(1).map { }

class AudioTrack internal constructor(id: String) : MediaStreamTrack(id, MediaStreamTrackKind.Audio)

class VideoTrack internal constructor(id: String, internal var deviceId: String?) :
    MediaStreamTrack(id, MediaStreamTrackKind.Video) {
    internal val sinks = mutableListOf<realtimekit.org.webrtc.SurfaceViewRenderer>()

    /** Moves capture to [deviceId], or to the other camera when it is null. */
    suspend fun switchCamera(deviceId: String? = null) {
        this.deviceId = deviceId ?: MediaDevices.cameras.firstOrNull { it.deviceId != this.deviceId }?.deviceId
    }

    /**
     * The renderer is only added to a list; unlike the library, no frames are ever drawn into it.
     */
    fun addSink(sink: realtimekit.org.webrtc.SurfaceViewRenderer) {
        sinks += sink
    }

    fun removeSink(sink: realtimekit.org.webrtc.SurfaceViewRenderer) {
        sinks -= sink
    }
}

class MediaStream internal constructor(val id: String, internal val tracks: MutableList<MediaStreamTrack>) {
    fun release() {
        tracks.forEach { it.stop() }
        tracks.clear()
    }
}

val MediaStream.videoTracks: List<VideoTrack> get() = tracks.filterIsInstance<VideoTrack>()
val MediaStream.audioTracks: List<AudioTrack> get() = tracks.filterIsInstance<AudioTrack>()

class MediaDeviceInfo(val deviceId: String, val kind: MediaDeviceKind)

class VideoConstraintsBuilder {
    internal var facingMode: FacingMode = FacingMode.User
    internal var width: Int? = null
    internal var height: Int? = null
    internal var frameRate: Double? = null
    fun facingMode(mode: FacingMode) { facingMode = mode }
    fun width(value: Int) { width = value }
    fun height(value: Int) { height = value }
    fun frameRate(value: Int) { frameRate = value.toDouble() }
    fun frameRate(value: Double) { frameRate = value }
}

class MediaStreamConstraintsBuilder {
    internal var audio = false
    internal var video: VideoConstraintsBuilder? = null
    fun audio(enabled: Boolean = true) { audio = enabled }
    fun video(block: VideoConstraintsBuilder.() -> Unit = {}) { video = VideoConstraintsBuilder().apply(block) }
}

object MediaDevices {
    internal val cameras = listOf(
        MediaDeviceInfo("camera-front", MediaDeviceKind.VideoInput),
        MediaDeviceInfo("camera-back", MediaDeviceKind.VideoInput),
    )

    suspend fun enumerateDevices(): List<MediaDeviceInfo> =
        listOf(MediaDeviceInfo("microphone", MediaDeviceKind.AudioInput)) + cameras

    /**
     * Width, height and frame rate are never read: facingMode alone picks one of two fixed camera
     * ids, where the library captures from a real device with those constraints.
     */
    suspend fun getUserMedia(builderBlock: MediaStreamConstraintsBuilder.() -> Unit): MediaStream {
        val constraints = MediaStreamConstraintsBuilder().apply(builderBlock)
        val tracks = mutableListOf<MediaStreamTrack>()
        if (constraints.audio) tracks += AudioTrack(UUID.randomUUID().toString())
        constraints.video?.let { video ->
            val camera = cameras[if (video.facingMode == FacingMode.User) 0 else 1]
            tracks += VideoTrack(UUID.randomUUID().toString(), camera.deviceId)
        }
        require(tracks.isNotEmpty()) { "getUserMedia: neither audio nor video requested" }
        return MediaStream(UUID.randomUUID().toString(), tracks)
    }

    suspend fun getDisplayMedia(builderBlock: MediaStreamConstraintsBuilder.() -> Unit = {}): MediaStream {
        MediaStreamConstraintsBuilder().apply(builderBlock)
        return MediaStream(UUID.randomUUID().toString(), mutableListOf(VideoTrack(UUID.randomUUID().toString(), "screen")))
    }
}

object WebRtc {
    val rootEglBase: realtimekit.org.webrtc.EglBase by lazy { realtimekit.org.webrtc.EglBase.create() }
}
