package com.mireto.realtimekit.platform

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import com.mireto.realtimekit.media.Permission
import com.mireto.realtimekit.media.PermissionType
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RtkAndroidPlatformPermissionsTest {
    @Test
    fun askPermissionsReportsDeniedUnlessEveryPermissionIsGranted() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        val answers = mutableListOf<String>()
        val asked = RtkAndroidPlatformPermissions(host).askPermissions(
            listOf(Permission(PermissionType.CAMERA, false), Permission(PermissionType.MICROPHONE, false)),
            { answers += "granted" },
            { answers += "denied" },
        )
        // true only means a request was started; the answer arrives later through one of the
        // callbacks.
        assertTrue(asked)

        // the request runs in the trampoline activity, which hands the system's answer back
        val intent = shadowOf(host).nextStartedActivity
        val trampoline = Robolectric.buildActivity(RtkPermissionTrampolineActivity::class.java, intent).setup().get()
        val requested = shadowOf(trampoline).lastRequestedPermission
        // CAMERA and MICROPHONE become these manifest permissions, in the order they were asked.
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO), requested.requestedPermissions)
        // One grant and one denial must give a single denied answer and no granted one.
        trampoline.onRequestPermissionsResult(
            requested.requestCode,
            requested.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED),
        )
        assertEquals(listOf("denied"), answers)
        // The trampoline finishes itself once it has passed the answer back.
        assertTrue(trampoline.isFinishing)
    }
}
