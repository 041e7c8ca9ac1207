/*
 * Declares local media handling: creating and stopping audio and video tracks, switching and
 * resuming the camera, and exposing the resulting streams, video dimensions and a screen-share
 * track paired with its stream.
 */
package com.mireto.realtimekit.media

import com.shepeliev.webrtckmp.AudioTrack
import com.shepeliev.webrtckmp.MediaStream
import com.shepeliev.webrtckmp.VideoTrack

interface IRtkCommonMediaUtils {
    val videoHeight: Int?
    val videoWidth: Int?
    val videoStream: MediaStream?
    val audioStream: MediaStream?

    fun switchCamera(deviceId: String? = null)

    fun createAudioTrack(): AudioTrack?

    fun stopAudio()

    fun createVideoTrack(): VideoTrack?

    fun stopVideo()
    fun resumeVideo()


    fun dispose()

    fun onCameraClosed()
    val videoTrack: VideoTrack?

    fun setPlatform(platform: String)
    val screenShareStream: Pair<VideoTrack, MediaStream>?
}
