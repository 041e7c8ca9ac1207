package com.mireto.realtimekit.media

import com.shepeliev.webrtckmp.AudioTrack
import com.shepeliev.webrtckmp.MediaStream
import com.shepeliev.webrtckmp.VideoTrack

interface IRtkCommonMediaUtils {
	/**
	 * Get video height of the current media stream (Primarily used for camera)
	 */
	val videoHeight: Int?

	/**
	 * Get video width of the current media stream (Primarily used for camera)
	 */
	val videoWidth: Int?

	/**
	 * Get the current video media stream
	 */
	val videoStream: MediaStream?

	/**
	 * Get the current audio media stream
	 */
	val audioStream: MediaStream?

	/**
	 * Switches between front and back camera
	 */
	fun switchCamera(deviceId: String? = null)

	/**
	 * Create audio track
	 */
	fun createAudioTrack(): AudioTrack?

	/**
	 * Stop audio track
	 */
	fun stopAudio()

	/**
	 * Create camera video track
	 */
	fun createVideoTrack(): VideoTrack?

	/**
	 * Stop camera video track
	 */
	fun stopVideo()

	/**
	 * Resume camera video track
	 */
	fun resumeVideo()

	/**
	 * Destroys an instance of WebRTC connections, audio processor, media stream, video track ref etc.
	 */
	fun dispose()

	/**
	 * Resets the active media stream of camera
	 */
	fun onCameraClosed()

	/**
	 * Get video track of the current media stream (Primarily used for Camera)
	 */
	val videoTrack: VideoTrack?

	fun setPlatform(platform: String)

	/**
	 * Quality is a free-form string here, and this signature does not bound it.
	 */
	fun setVideoConstraints(
		quality: String,
		frameRate: Int
	)

	/**
	 * Get the maximum supported width of an external camera
	 */
	fun getMaxSupportedVideoWidth(): Int
	/**
	 * Null means no screen share stream is available; otherwise the track comes paired with its
	 * stream.
	 */
	fun getScreenShareStream(): Pair<VideoTrack, MediaStream>?
}
