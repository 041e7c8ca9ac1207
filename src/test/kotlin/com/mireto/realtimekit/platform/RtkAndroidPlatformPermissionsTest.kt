/*
 * Exercises RtkAndroidPlatformPermissions on a Robolectric activity. Runtime permissions are
 * requested from RtkPermissionTrampolineActivity, which the host starts by intent. The test builds
 * that activity from the captured intent and feeds it the system's result, which reaches the grant
 * or deny callback. Storage is handled apart: it is judged by the MANAGE_EXTERNAL_STORAGE app-op
 * and asked for through the all-files settings screen, never in the runtime request.
 */
package com.mireto.realtimekit.platform

import android.Manifest
import android.app.Activity
import android.app.AppOpsManager
import android.content.pm.PackageManager
import android.provider.Settings
import com.mireto.realtimekit.media.Permission
import com.mireto.realtimekit.media.PermissionType
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RtkAndroidPlatformPermissionsTest {
    @Test
    fun askPermissionsReportsDeniedUnlessEveryPermissionIsGranted() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        val answers = mutableListOf<String>()
        // askPermissions returns true here because a request was started; the answer arrives later
        // through a callback.
        val asked = RtkAndroidPlatformPermissions(host).askPermissions(
            listOf(Permission(PermissionType.CAMERA, false), Permission(PermissionType.MICROPHONE, false)),
            { answers += "granted" },
            { answers += "denied" },
        )
        assertTrue(asked)

        // the request runs in the trampoline activity, which hands the system's answer back
        val intent = shadowOf(host).nextStartedActivity
        val trampoline = Robolectric.buildActivity(RtkPermissionTrampolineActivity::class.java, intent).setup().get()
        val requested = shadowOf(trampoline).lastRequestedPermission
        // CAMERA and MICROPHONE map to CAMERA and RECORD_AUDIO, asked together in list order.
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO), requested.requestedPermissions)
        trampoline.onRequestPermissionsResult(
            requested.requestCode,
            requested.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED),
        )
        // One denial out of two answers is enough for the deny callback, which fires once; the
        // trampoline then finishes itself.
        assertEquals(listOf("denied"), answers)
        assertTrue(trampoline.isFinishing)
    }

    @Test
    fun storageIsGrantedOnTheSettingsScreenNotByTheRuntimeRequest() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        val permissions = RtkAndroidPlatformPermissions(host)
        // An external dir is registered, and the app-op set to MODE_ERRORED makes storage read as
        // not granted.
        ShadowEnvironment.addExternalDir("storage")
        val appOps = shadowOf(host.getSystemService(AppOpsManager::class.java))
        appOps.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, host.applicationInfo.uid, host.packageName, AppOpsManager.MODE_ERRORED)
        assertFalse(permissions.isPermissionGranted(PermissionType.STORAGE))
        val answers = mutableListOf<String>()
        permissions.askPermissions(
            listOf(Permission(PermissionType.CAMERA, false), Permission(PermissionType.STORAGE, false)),
            { answers += "granted" },
            { answers += "denied" },
        )
        // the trampoline is started on top of the settings screen
        val trampolineIntent = shadowOf(host).nextStartedActivity
        // Two activities are started: the trampoline intent is taken first and the settings
        // screen's second.
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, shadowOf(host).nextStartedActivity.action)
        val trampoline = Robolectric.buildActivity(RtkPermissionTrampolineActivity::class.java, trampolineIntent).setup().get()
        // Only CAMERA reaches the runtime request; storage went to the settings screen.
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), shadowOf(trampoline).lastRequestedPermission.requestedPermissions)

        // granted there, storage is reported granted and a later request asks only the runtime permissions
        appOps.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, host.applicationInfo.uid, host.packageName, AppOpsManager.MODE_ALLOWED)
        assertTrue(permissions.isPermissionGranted(PermissionType.STORAGE))
        // With storage already allowed, a storage-only request calls granted at once. The earlier
        // request's callbacks never fired, since its trampoline got no result, so answers holds
        // only this one.
        permissions.askPermissions(listOf(Permission(PermissionType.STORAGE, false)), { answers += "granted" }, { answers += "denied" })
        assertEquals(listOf("granted"), answers)
    }
}
