/*
 * Reads each camera id from the camera service and builds a VideoDevice from its lens facing;
 * nothing is cached, so each read of cameraDevices queries the service again.
 */
package com.mireto.realtimekit.cameramanager

import android.app.Application
import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import com.mireto.realtimekit.media.CameraType
import com.mireto.realtimekit.media.VideoDevice
import com.mireto.realtimekit.media.VideoDeviceType

/**
 * Lists the device's cameras through the system camera service; the list is read on each access.
 */
internal class RtkCameraManager(application: Application) {
    val cameraManager: CameraManager =
        application.getSystemService(Context.CAMERA_SERVICE) as CameraManager

    val cameraDevices: List<VideoDevice>
        get() = cameraManager.cameraIdList.map { id ->
            val facing = cameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING)
            // A facing the service does not report (null), or any value not listed below, maps to
            // UNKNOWN.
            val type = when (facing) {
                CameraCharacteristics.LENS_FACING_FRONT -> VideoDeviceType.FRONT
                CameraCharacteristics.LENS_FACING_BACK -> VideoDeviceType.REAR
                CameraCharacteristics.LENS_FACING_EXTERNAL -> VideoDeviceType.EXTERNAL
                else -> VideoDeviceType.UNKNOWN
            }
            // The camera type is not worked out here; every device gets CameraType.UNKNOWN.
            VideoDevice(id, type, CameraType.UNKNOWN)
        }
}
