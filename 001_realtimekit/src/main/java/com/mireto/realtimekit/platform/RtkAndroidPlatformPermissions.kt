/*
 * Checks and requests Android runtime permissions for the kit's permission types, each mapped to
 * one platform permission string chosen by SDK level. Checks go through
 * isPermissionGrantedInternal. There, storage on Android 11 (R) and later is judged by
 * external-storage-manager status instead of checkSelfPermission. A request sends all-files access
 * to its settings screen when it is missing. Every other permission goes to
 * RtkPermissionTrampolineActivity, whose result callback picks which of the two callbacks runs.
 */
package com.mireto.realtimekit.platform

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import androidx.annotation.ChecksSdkIntAtLeast
import androidx.core.content.ContextCompat
import com.mireto.realtimekit.media.Permission
import com.mireto.realtimekit.media.PermissionType

internal class RtkAndroidPlatformPermissions(private val activity: Activity) :
    IRtkPlatformPermissionUtils {

    override fun arePermissionsGranted(permissions: List<Permission>): Boolean {
        // An empty list yields true, since all() holds over no elements.
        return permissions.all { isPermissionGrantedInternal(activity, it.type) }
    }

    override fun askPermissions(
        permissions: List<Permission>,
        onPermissionsGranted: () -> Unit,
        onPermissionsDenied: () -> Unit
    ): Boolean {
        // Each type maps to one platform permission, and the order follows the input list.
        // All-files access (MANAGE_EXTERNAL_STORAGE) can't be granted by the runtime request: it is
        // left out of it, and the settings screen that grants it is opened instead.
        val platformPerms = permissions
            .map { it.type }
            .map { getPlatformPermission(it) }
            .filter { it != Manifest.permission.MANAGE_EXTERNAL_STORAGE }
            .toTypedArray()
        // Sizes differ only when the filter dropped MANAGE_EXTERNAL_STORAGE. That happens when
        // STORAGE was asked for on R or later. Example: [CAMERA, STORAGE] on R gives one platform
        // entry against two inputs, so the answer falls back to isExternalStorageManager().
        val storageGranted = platformPerms.size == permissions.size || isPermissionGranted(PermissionType.STORAGE)
        if (!storageGranted) {
            // The settings screen is only opened, not awaited. storageGranted stays false for this
            // request, so the denial callback runs even if the user grants access there.
            activity.startActivity(
                Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:" + activity.packageName))
            )
        }
        // A request with nothing left to ask is answered at once.
        if (platformPerms.isEmpty()) {
            if (storageGranted) onPermissionsGranted() else onPermissionsDenied()
            return true
        }
        // The returned Boolean is whatever launch reports. Empty grantResults, as from a cancelled
        // request, counts as a denial.
        return RtkPermissionTrampolineActivity.launch(activity, platformPerms) { _, grantResults ->
            if (storageGranted && grantResults.isNotEmpty() &&
                grantResults.all { it == PackageManager.PERMISSION_GRANTED }
            ) {
                onPermissionsGranted()
            } else {
                onPermissionsDenied()
            }
        }
    }

    override fun isPermissionGranted(permission: PermissionType): Boolean {
        return isPermissionGrantedInternal(activity, permission)
    }

    @ChecksSdkIntAtLeast(api = Build.VERSION_CODES.S)
    override fun shouldRequestBluetoothPermission(): Boolean {
        // Matches getPlatformPermission, which needs BLUETOOTH_CONNECT from Android 12 (S) on.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
    }

    private fun getPlatformPermission(permission: PermissionType): String = when (permission) {
        PermissionType.CAMERA -> Manifest.permission.CAMERA
        PermissionType.MICROPHONE -> Manifest.permission.RECORD_AUDIO
        // Below R this is WRITE_EXTERNAL_STORAGE, an ordinary runtime permission. It stays in the
        // runtime request rather than going to the settings screen.
        PermissionType.STORAGE -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Manifest.permission.MANAGE_EXTERNAL_STORAGE
        } else {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        }

        PermissionType.BLUETOOTH -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Manifest.permission.BLUETOOTH_CONNECT
        } else {
            Manifest.permission.BLUETOOTH
        }
    }

    private fun isPermissionGrantedInternal(
        context: Context,
        permission: PermissionType
    ): Boolean {
        // All-files access is granted from settings, so checkSelfPermission is not used to test it
        // on R and later.
        if (permission == PermissionType.STORAGE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager()
        }
        return ContextCompat.checkSelfPermission(
            context,
            getPlatformPermission(permission)
        ) == PackageManager.PERMISSION_GRANTED
    }
}
