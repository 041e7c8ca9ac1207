/*
 * Declares the platform media utilities: setup with a SelfController, teardown, and listing,
 * choosing and reading the current audio and video device.
 */
package com.mireto.realtimekit.platform

import com.mireto.realtimekit.media.AudioDevice
import com.mireto.realtimekit.media.IRtkCommonMediaUtils
import com.mireto.realtimekit.media.VideoDevice
import com.mireto.realtimekit.self.SelfController

interface IRtkMediaUtils : IRtkCommonMediaUtils {
    fun init(selfController: SelfController)
    fun release()

    fun getAudioDevices(): List<AudioDevice>
    fun setAudioDevice(device: AudioDevice)
    /**
     * The result is nullable, so callers must handle having no selected device.
     */
    fun getSelectedAudioDevice(): AudioDevice?

    fun getVideoDevices(): List<VideoDevice>
    fun setVideoDevice(device: VideoDevice)
    fun getSelectedVideoDevice(): VideoDevice?
}
