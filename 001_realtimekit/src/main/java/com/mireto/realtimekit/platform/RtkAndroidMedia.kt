/*
 * Connects Android audio routing and camera selection to the shared media layer. init must run
 * first: it builds the AudioSwitch and camera manager, selects the front camera, copies video
 * quality and frame rate from the self participant's permissions, and then starts audio routing.
 * Audio calls read the AudioSwitch directly. The video choice is kept here and changed through the
 * injected switchCamera callback. Camera width limits are cached per device.
 */
package com.mireto.realtimekit.platform

import android.app.Application
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import com.mireto.realtimekit.cameramanager.RtkCameraManager
import com.mireto.realtimekit.internal.BuildKonfig
import com.mireto.realtimekit.media.AudioDeviceType
import com.mireto.realtimekit.media.RtkCommonMediaUtils
import com.mireto.realtimekit.media.VideoDevice
import com.mireto.realtimekit.media.VideoDeviceType
import com.mireto.realtimekit.observability.RtkLogger
import com.mireto.realtimekit.self.SelfController
import com.twilio.audioswitch.AudioDevice
import com.twilio.audioswitch.AudioSwitch

internal class RtkAndroidMedia(
    private val utilsProvider: IRtkPlatformUtilsProvider,
    private val switchCamera: (String) -> Unit
) : RtkCommonMediaUtils(
    eglBase = utilsProvider.eglBase,
    processor = utilsProvider.videoProcessor
), IRtkMediaUtils {

    /**
     * Assigned only in init, so the audio getters and setters throw if they are called before it.
     */
    private lateinit var audioSwitch: AudioSwitch
    private lateinit var cameraManager: RtkCameraManager
    private val videoDevices = mutableListOf<VideoDevice>()
    private var selectedVideoDevice: VideoDevice? = null
    /**
     * Maps a camera id to its widest SurfaceTexture output width, or to Int.MAX_VALUE when that
     * can't be read. Entries are never removed.
     */
    private val maxSupportedWidthCache = mutableMapOf<String, Int>()

    override fun init(selfController: SelfController) {
        audioSwitch = AudioSwitch(
            context = utilsProvider.platformUtils.androidApplicationContext as Application,
            loggingEnabled = BuildKonfig.debuggable,
            preferredDeviceList = listOf(
                AudioDevice.BluetoothHeadset::class.java,
                AudioDevice.WiredHeadset::class.java,
                AudioDevice.Speakerphone::class.java,
                AudioDevice.Earpiece::class.java
            )
        )

        cameraManager = RtkCameraManager(
            utilsProvider.platformUtils.androidApplicationContext as Application,
        )
        // Clearing first stops a repeated init from listing the cameras twice.
        videoDevices.clear()
        videoDevices.addAll(cameraManager.cameraDevices)
        RtkLogger.info("LocalMediaHandler::video_devices::${videoDevices.map { it.type }}")
        // Null when no front camera exists; getSelectedVideoDevice then falls back to the first
        // device.
        selectedVideoDevice = videoDevices.firstOrNull { it.type == VideoDeviceType.FRONT }

        // apply initial video constraints
        selfController.self.permissions.media.video.also {
            videoQuality = it.quality
            videoFrameRate = it.frameRate
            RtkLogger.debug("LocalMediaHandler::video_constraints::quality=$videoQuality frameRate=$videoFrameRate")
        }

        // Each change to the available devices becomes an onAudioDevicesUpdated event. The
        // listener's selected-device argument is ignored.
        audioSwitch.start { audioDevices, _ ->
            selfController.emitEvent { onAudioDevicesUpdated(audioDevices.map { device -> device.toRtk() }) }
        }
        audioSwitch.activate()
    }

    override fun release() {
        // Returns early when init never ran, so an early release does nothing.
        if (!::audioSwitch.isInitialized) return
        audioSwitch.deactivate()
        audioSwitch.stop()
    }

    override fun getAudioDevices(): List<com.mireto.realtimekit.media.AudioDevice> =
        audioSwitch.availableAudioDevices.map { it.toRtk() }

    override fun setAudioDevice(device: com.mireto.realtimekit.media.AudioDevice) {
        RtkLogger.debug("LocalMediaHandler::setAudioDevice::${device.type}")
        // Matches by mapped type only, so the first AudioSwitch device of that type wins. With no
        // match, the selection stays as it was.
        audioSwitch.availableAudioDevices.firstOrNull { it.toRtk().type == device.type }
            ?.let { audioSwitch.selectDevice(it) }
    }

    override fun getSelectedAudioDevice() = audioSwitch.selectedAudioDevice?.toRtk()

    override fun getVideoDevices(): List<VideoDevice> = videoDevices

    override fun setVideoDevice(device: VideoDevice) {
        RtkLogger.debug("LocalMediaHandler::setVideoDevice::${device.type}")
        // Equality check skips the camera switch when the same device is chosen again.
        if (selectedVideoDevice != device) {
            switchCamera(device.id)
            selectedVideoDevice = device
        }
    }

    override fun getSelectedVideoDevice() = selectedVideoDevice ?: videoDevices.firstOrNull()

    override fun getMaxSupportedVideoWidth(): Int {
        // Int.MAX_VALUE means no known limit. It is returned uncached when there is no camera.
        val deviceId = getSelectedVideoDevice()?.id ?: return Int.MAX_VALUE
        return maxSupportedWidthCache.getOrPut(deviceId) {
            try {
                val characteristics = cameraManager.cameraManager.getCameraCharacteristics(deviceId)
                val streamConfigMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                    ?: return@getOrPut Int.MAX_VALUE
                val sizes = streamConfigMap.getOutputSizes(SurfaceTexture::class.java)
                // Example: widths 640, 1280 and 1920 give 1920; a null or empty size array gives
                // MAX_VALUE.
                sizes?.maxOfOrNull { it.width } ?: Int.MAX_VALUE
            } catch (e: Exception) {
                RtkLogger.warn("getMaxSupportedVideoWidth: failed to query camera capabilities", e)
                // A failure result is cached too, so the same camera is not queried again.
                Int.MAX_VALUE
            }
        }
    }

    /**
     * Covers each of the four AudioSwitch device kinds and keeps the device name.
     */
    private fun AudioDevice.toRtk(): com.mireto.realtimekit.media.AudioDevice = when (this) {
        is AudioDevice.BluetoothHeadset -> com.mireto.realtimekit.media.AudioDevice(name, AudioDeviceType.BLUETOOTH)
        is AudioDevice.Earpiece         -> com.mireto.realtimekit.media.AudioDevice(name, AudioDeviceType.EAR_PIECE)
        is AudioDevice.Speakerphone     -> com.mireto.realtimekit.media.AudioDevice(name, AudioDeviceType.SPEAKER)
        is AudioDevice.WiredHeadset     -> com.mireto.realtimekit.media.AudioDevice(name, AudioDeviceType.WIRED)
    }

}
