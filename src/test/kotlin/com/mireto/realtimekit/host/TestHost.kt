package com.mireto.realtimekit.host

import android.app.Activity
import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.content.pm.PackageManager
import android.os.Looper
import com.mireto.realtimekit.RealtimeKitClient
import com.mireto.realtimekit.RealtimeKitMeetingBuilder
import com.mireto.realtimekit.errors.MeetingError
import com.mireto.realtimekit.models.RtkMeetingInfo
import com.mireto.realtimekit.platform.RtkPermissionTrampolineActivity
import com.mireto.standin.server.StandinServer
import java.util.Base64
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics

/**
 * The host's part in tests and in the example: the stand-in server, activities as an app has them, the
 * main looper, and the user who grants the permission prompts.
 */
object TestHost {
    /**
     * Started on first use and shared by every client in the test run.
     */
    val server: StandinServer by lazy { StandinServer().start() }
    /**
     * Every client's activity, scanned by await for permission prompts.
     */
    private val activities = mutableListOf<Activity>()

    /** A JWT whose payload names the meeting and the participant (the stand-in reads no signature). */
    fun token(meetingId: String, participantId: String, preset: String = "participant", name: String = participantId): String {
        // JWT segments are base64url without padding.
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val payload = """{"meetingId":"$meetingId","orgId":"org","participantId":"$participantId","preset":"$preset","name":"$name"}"""
        return encoder.encodeToString("""{"alg":"none","typ":"JWT"}""".toByteArray()) + "." +
            encoder.encodeToString(payload.toByteArray()) + ".stand-in"
    }

    /** A client built on a new activity, as an app builds it. */
    fun client(): RealtimeKitClient {
        // Touching the server starts it before any client needs it.
        server
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        activities += activity
        val cameras = activity.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        // Gives the device a front camera with id "0" and a back camera with id "1".
        for ((id, facing) in listOf("0" to CameraCharacteristics.LENS_FACING_FRONT, "1" to CameraCharacteristics.LENS_FACING_BACK)) {
            if (id in cameras.cameraIdList) continue // the device's cameras, shared by the clients of a test
            val c = ShadowCameraCharacteristics.newCameraCharacteristics()
            shadowOf(c).set(CameraCharacteristics.LENS_FACING, facing)
            shadowOf(cameras).addCamera(id, c)
        }
        return RealtimeKitMeetingBuilder.build(activity)
    }

    /** Builds, inits and joins a client into [meetingId]; fails unless both succeed. */
    fun joined(meetingId: String, participantId: String, preset: String = "participant"): RealtimeKitClient {
        val client = client()
        // baseDomain points the client at the test server.
        check(call { done -> client.init(RtkMeetingInfo(token(meetingId, participantId, preset), baseDomain = server.baseDomain), { done(null) }, { done(it) }) } == null)
        check(call { done -> client.joinRoom({ done(null) }, { done(it) }) } == null)
        return client
    }

    /** Runs [start] and waits for the callback it is given; returns the error it reported, or null. */
    fun call(start: (done: (MeetingError?) -> Unit) -> Unit): MeetingError? {
        // Wrapped so that a callback given null can be told apart from no callback yet.
        var result: Result<MeetingError?>? = null
        start { result = Result.success(it) }
        check(await { result != null }) { "no callback" }
        return result!!.getOrThrow()
    }

    /** Runs the main looper and grants the permission prompts until [condition] holds or [millis] pass. */
    fun await(millis: Long = 20_000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            // Runs the work posted to the main looper; callbacks posted there would otherwise
            // never run.
            shadowOf(Looper.getMainLooper()).idle()
            activities.toList().forEach { grantPrompts(it) }
            if (condition()) return true
            // Leaves other threads, such as sockets and media, time to deliver before the next
            // pass.
            Thread.sleep(10)
        }
        // One last check after the deadline, so a state reached during the final sleep still
        // counts.
        return condition()
    }

    private fun grantPrompts(activity: Activity) {
        // Each pass takes the next started activity; any that is not the permission prompt is
        // dropped.
        val intent = shadowOf(activity).nextStartedActivity ?: return
        if (intent.component?.className != RtkPermissionTrampolineActivity::class.java.name) return
        val prompt = Robolectric.buildActivity(RtkPermissionTrampolineActivity::class.java, intent).setup().get()
        val request = shadowOf(prompt).lastRequestedPermission ?: return
        // The permissions are granted on the application before the result is delivered, so a
        // later permission check agrees with it.
        shadowOf(prompt.application).grantPermissions(*request.requestedPermissions)
        prompt.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED },
        )
    }
}
