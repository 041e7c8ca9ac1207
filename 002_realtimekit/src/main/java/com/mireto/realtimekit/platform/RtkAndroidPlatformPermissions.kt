package com.mireto.realtimekit.platform

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.CountDownTimer
import android.os.Environment
import android.provider.Settings
import androidx.annotation.ChecksSdkIntAtLeast
import androidx.core.content.ContextCompat
import com.mireto.realtimekit.media.Permission
import com.mireto.realtimekit.media.PermissionType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Implement platform based permission checks for Android platform
 */
internal class RtkAndroidPlatformPermissions(private val activity: Activity) :
  IRtkPlatformPermissionUtils {

  /**
   * Check the status of media permissions on Android
   *
   * @param permissions List of permissions to check for
   */
  override fun arePermissionsGranted(permissions: List<Permission>): Boolean =
      permissions.all { perm ->
        isPermissionGrantedInternal(activity, perm)
      }

  /**
   * Show platform level popups requesting for user permission to use [permissions]
   * and callback [onPermissionsGranted] if permission is granted, and [onPermissionsDenied] if denied.
   */
  override fun askPermissions(
      permissions: List<Permission>,
      onPermissionsGranted: () -> Unit,
      onPermissionsDenied: () -> Unit,
  ): Boolean {
    // Each Permission maps to exactly one platform permission string, so the request array keeps
    // the order of the input list. All-files storage access is granted from a settings screen
    // instead of the runtime request.
    val permissionsToRequest =
        permissions.map { getPlatformPermission(it) }
            .filter { it != Manifest.permission.MANAGE_EXTERNAL_STORAGE }.toTypedArray()
    // The result of this request is never read here; the polling below reads the grant state
    // directly instead.
    if (permissionsToRequest.isNotEmpty()) {
      activity.requestPermissions(permissionsToRequest, REQUEST_CODE_PERMISSIONS)
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
        permissions.any { it.type == PermissionType.STORAGE } &&
        !Environment.isExternalStorageManager()) {
      activity.startActivity(
          Intent(
              Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
              Uri.parse("package:" + activity.packageName)))
    }
    // Polling runs on the main thread because CountDownTimer posts its callbacks to the Looper of
    // the thread that created it.
    GlobalScope.launch(Dispatchers.Main) {
      pollForPermissions(permissions, onPermissionsGranted, onPermissionsDenied)
    }
    // Always returns true once the request has been issued, whatever the user later decides.
    return true
  }

  /**
   * Poll for permissions to be granted or denied for next 30s.
   *
   * Call [onPermissionGranted] if granted, [onPermissionsDenied] if denied.
   */
  private fun pollForPermissions(
      permissions: List<Permission>,
      onPermissionGranted: () -> Unit,
      onPermissionsDenied: () -> Unit,
  ) {
    // The timer ticks once a second for at most 30 seconds; a user who answers later than that is
    // reported as denied.
    val timer =
        object : CountDownTimer(30000, 1000) {
          override fun onTick(millisUntilFinished: Long) {
            val granted =
                permissions.all { perm ->
                  isPermissionGranted(perm)
                }
            // Granting calls the callback and then cancel(), which stops onFinish from running, so
            // the callback is not called a second time.
            if (granted) {
              onPermissionGranted()
              cancel()
            }
          }

          // Runs only if no tick saw every permission granted; this is the last check before the
          // request is treated as denied.
          override fun onFinish() {
            val granted =
                permissions.all { perm ->
                  isPermissionGranted(perm)
                }
            if (granted) {
              onPermissionGranted()
            } else {
              onPermissionsDenied()
            }
          }
        }
    timer.start()
  }

  /**
   * Checks the activity's own grant state and never prompts the user.
   */
  override fun isPermissionGranted(permission: Permission): Boolean =
      isPermissionGrantedInternal(activity, permission)

  /** This device needs Bluetooth permission to fulfil requests for Bluetooth */
  @ChecksSdkIntAtLeast(api = Build.VERSION_CODES.S)
  override fun shouldRequestBluetoothPermission(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S

  // Internal functions

  private fun getPlatformPermission(permission: Permission): String = when (permission.type) {
    PermissionType.CAMERA -> Manifest.permission.CAMERA
    PermissionType.MICROPHONE -> Manifest.permission.RECORD_AUDIO
    // From API 30 (R) the storage type maps to MANAGE_EXTERNAL_STORAGE instead of
    // WRITE_EXTERNAL_STORAGE.
    PermissionType.STORAGE -> {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        Manifest.permission.MANAGE_EXTERNAL_STORAGE
      } else {
        Manifest.permission.WRITE_EXTERNAL_STORAGE
      }
    }
    PermissionType.BLUETOOTH -> {
      // BLUETOOTH_CONNECT exists only from API 31 (S); older devices map to the legacy BLUETOOTH
      // permission.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        Manifest.permission.BLUETOOTH_CONNECT
      } else Manifest.permission.BLUETOOTH
    }
  }

  /**
   * The context passed in is used in place of the activity field, but every caller here passes the
   * same activity.
   */
  private fun isPermissionGrantedInternal(context: Context, permission: Permission): Boolean {
    if (permission.type == PermissionType.STORAGE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      return Environment.isExternalStorageManager()
    }
    return ContextCompat.checkSelfPermission(context, getPlatformPermission(permission)) ==
        PackageManager.PERMISSION_GRANTED
  }

  /**
   * The request code is sent with requestPermissions, but no result handler in this class reads
   * it.
   */
  companion object {
    // Use any non-colliding request code
    private const val REQUEST_CODE_PERMISSIONS = 111
  }
}
