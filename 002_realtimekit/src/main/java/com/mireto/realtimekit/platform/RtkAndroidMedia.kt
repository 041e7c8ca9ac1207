/*
 * Adapts Android audio routing and camera listing to the SDK's media interface, and init must run
 * before any other member because it creates the AudioSwitch and camera manager. Cameras are
 * listed once into a cached list with a front camera as the default, while audio device lists and
 * selection are read live from AudioSwitch. AudioSwitch device changes are converted and forwarded
 * to SelfController listeners. A camera change goes to the SFU utilities only when the selection
 * differs, and release stops audio routing but leaves the camera state untouched.
 */
package com.mireto.realtimekit.platform

import android.app.Application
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
import com.mireto.realtimekit.media.AudioDevice as RtkAudioDevice

internal class RtkAndroidMedia(
    private val utilsProvider: IRtkPlatformUtilsProvider,
) : RtkCommonMediaUtils(utilsProvider.getEglBase(), utilsProvider.getVideoProcessor()), IRtkMediaUtils {
    /**
     * Both lateinit fields are set only in init, so calling any audio method or release before
     * init throws UninitializedPropertyAccessException.
     */
    private lateinit var audioSwitch: AudioSwitch
    private lateinit var cameraManager: RtkCameraManager
    private val videoDevices = mutableListOf<VideoDevice>()
    private var selectedVideoDevice: VideoDevice? = null

    override fun init(selfController: SelfController) {
        // The list order sets which output is preferred when several are available: Bluetooth,
        // then wired headset, speakerphone and earpiece.
        audioSwitch =
            AudioSwitch(
                context = utilsProvider.platformUtils.androidApplicationContext as Application,
                loggingEnabled = BuildKonfig.debuggable,
                preferredDeviceList =
                    listOf(
                        AudioDevice.BluetoothHeadset::class.java,
                        AudioDevice.WiredHeadset::class.java,
                        AudioDevice.Speakerphone::class.java,
                        AudioDevice.Earpiece::class.java,
                    ),
            )
        cameraManager = RtkCameraManager(utilsProvider.platformUtils.androidApplicationContext as Application)

        // Clearing first keeps a repeated init from listing each camera twice.
        videoDevices.clear()
        videoDevices.addAll(cameraManager.getCameraDevices())

        RtkLogger.info("LocalMediaHandler::video_devices::${videoDevices.map { it.type }}")
        // Stays null when no front camera exists, and getSelectedVideoDevice then falls back to
        // the first listed camera.
        selectedVideoDevice = videoDevices.firstOrNull { it.type == VideoDeviceType.FRONT }

        // The callback's second argument (the selected device) is ignored, and only the full
        // converted list is sent to listeners on each change.
        audioSwitch.start { audioDevices, _ ->
            selfController.emitEvent { it.onAudioDevicesUpdated(audioDevices.map { device -> device.toRtk() }) }
        }
        audioSwitch.activate()
    }

    override fun release() {
        audioSwitch.deactivate()
        audioSwitch.stop()
    }

    override fun getAudioDevices(): List<RtkAudioDevice> = audioSwitch.availableAudioDevices.map { it.toRtk() }

    override fun setAudioDevice(device: RtkAudioDevice) {
        RtkLogger.debug("LocalMediaHandler::setAudioDevice::${device.type}")
        // Matching is by type only, so with two devices of one type the first wins, and a type
        // with no match leaves the route unchanged without an error.
        val audioDevice = audioSwitch.availableAudioDevices.firstOrNull { it.toRtk().type == device.type }
        audioDevice?.let { audioSwitch.selectDevice(it) }
    }

    override fun getSelectedAudioDevice(): RtkAudioDevice? = audioSwitch.selectedAudioDevice?.toRtk()

    /**
     * Get all video devices
     */
    override fun getVideoDevices(): List<VideoDevice> = videoDevices

    /**
     * Set video device as input
     */
    override fun setVideoDevice(device: VideoDevice) {
        RtkLogger.debug("LocalMediaHandler::setVideoDevice::${device.type}")
        // Compared with equals, so choosing the current camera again does not call switchCamera.
        if (selectedVideoDevice != device) {
            utilsProvider.controllerContainer.sfuUtils.switchCamera(device.id)
            selectedVideoDevice = device
        }
    }

    /**
     * Get selected video device
     */
    override fun getSelectedVideoDevice(): VideoDevice? = selectedVideoDevice ?: videoDevices.firstOrNull()

    /**
     * Keeps the device name and maps each of the four AudioSwitch device kinds to its SDK type.
     */
    private fun AudioDevice.toRtk(): RtkAudioDevice =
        when (this) {
            is AudioDevice.BluetoothHeadset -> RtkAudioDevice(name = name, type = AudioDeviceType.BLUETOOTH)
            is AudioDevice.Earpiece -> RtkAudioDevice(name = name, type = AudioDeviceType.EAR_PIECE)
            is AudioDevice.Speakerphone -> RtkAudioDevice(name = name, type = AudioDeviceType.SPEAKER)
            is AudioDevice.WiredHeadset -> RtkAudioDevice(name = name, type = AudioDeviceType.WIRED)
        }
}
