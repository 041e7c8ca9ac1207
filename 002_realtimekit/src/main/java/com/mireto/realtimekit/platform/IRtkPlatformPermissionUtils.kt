/*
 * Declares platform permission checks and requests, where the outcome of a request arrives through
 * the granted or denied callback.
 */
package com.mireto.realtimekit.platform

import com.mireto.realtimekit.media.Permission

interface IRtkPlatformPermissionUtils {
    fun isPermissionGranted(permission: Permission): Boolean
    fun arePermissionsGranted(permissions: List<Permission>): Boolean

    fun askPermissions(
        permissions: List<Permission>,
        onPermissionsGranted: () -> Unit,
        onPermissionsDenied: () -> Unit
    ): Boolean

    /**
     * The camera, audio and Bluetooth helpers default to false without calling either callback, so
     * an implementation must override them to act.
     */
    fun askCameraPermissions(
        onPermissionsGranted: () -> Unit,
        onPermissionsDenied: () -> Unit
    ) = false

    fun askAudioPermissions(
        onPermissionsGranted: () -> Unit,
        onPermissionsDenied: () -> Unit
    ) = false

    fun shouldRequestBluetoothPermission() = false
}
