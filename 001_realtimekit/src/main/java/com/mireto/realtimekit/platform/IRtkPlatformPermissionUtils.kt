/*
 * Declares the permission checks and requests a platform layer supplies. Camera and audio requests
 * and the Bluetooth check have defaults that return false.
 */
package com.mireto.realtimekit.platform

import com.mireto.realtimekit.media.Permission
import com.mireto.realtimekit.media.PermissionType

interface IRtkPlatformPermissionUtils {

    fun isPermissionGranted(permission: PermissionType): Boolean

    /**
     * Returns `true` if the permission has not yet been requested or prompted, `false` otherwise.
     *
     * The default implementation returns `null`.
     */
    fun isPermissionUndetermined(permission: PermissionType): Boolean? = null

    fun arePermissionsGranted(permissions: List<Permission>): Boolean

    fun askPermissions(
        permissions: List<Permission>, onPermissionsGranted: () -> Unit,
        onPermissionsDenied: () -> Unit
    ): Boolean

    /**
     * Unless overridden, these return false without calling either callback.
     */
    fun askCameraPermissions(onPermissionsGranted: () -> Unit,
                             onPermissionsDenied: () -> Unit): Boolean = false

    fun askAudioPermissions(onPermissionsGranted: () -> Unit,
                            onPermissionsDenied: () -> Unit): Boolean = false

    fun shouldRequestBluetoothPermission(): Boolean = false
}
