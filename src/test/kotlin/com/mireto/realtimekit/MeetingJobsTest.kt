/*
 * Drives RealtimeKitClient against the TestHost server the way an app would: it builds, inits with
 * a token, joins, leaves, releases and watches the socket. Each test uses its own meeting id, so
 * meetings on the server do not collide between tests. TestHost.call turns a callback pair into a
 * return value, null on success or the MeetingError. TestHost.await waits for a condition that
 * listeners make true later and returns whether it held. Init comes before join, and a client that
 * has left or failed init can init again.
 */
package com.mireto.realtimekit

import android.app.Activity
import com.mireto.realtimekit.errors.MeetingError
import com.mireto.realtimekit.host.TestHost
import com.mireto.realtimekit.media.VideoScaleType
import com.mireto.realtimekit.media.Webrtc
import com.mireto.realtimekit.meta.SocketConnectionState
import com.mireto.realtimekit.meta.SocketState
import com.mireto.realtimekit.models.RtkMeetingInfo
import com.mireto.realtimekit.participants.RtkParticipantsEventListener
import com.mireto.realtimekit.participants.RtkRemoteParticipant
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import realtimekit.org.webrtc.EglBase
import realtimekit.org.webrtc.RendererCommon
import realtimekit.org.webrtc.SurfaceViewRenderer
import realtimekit.org.webrtc.VideoFrame
import realtimekit.org.webrtc.VideoProcessor

/** Build, init, join, leave/release and connection state, through the client as an app uses it. */
@RunWith(RobolectricTestRunner::class)
class MeetingJobsTest {
    /**
     * Records room callbacks for later assertions; the lists grow in callback order, and initError
     * keeps only the latest failure.
     */
    private class RoomEvents : RtkMeetingRoomEventListener {
        val seen = mutableListOf<String>()
        val sockets = mutableListOf<SocketConnectionState>()
        var initError: MeetingError? = null
        override fun onMeetingInitFailed(error: MeetingError) { initError = error }
        override fun onMeetingRoomJoinCompleted(meeting: RealtimeKitClient) { seen += "joined" }
        override fun onMeetingRoomLeaveCompleted() { seen += "left" }
        override fun onSocketConnectionUpdate(newState: SocketConnectionState) { sockets += newState }
    }

    /**
     * Wraps the callback-style init so a test gets null on success or the MeetingError on failure;
     * baseDomain points the client at the TestHost server.
     */
    private fun init(client: RealtimeKitClient, token: String) =
        TestHost.call { done -> client.init(RtkMeetingInfo(token, baseDomain = TestHost.server.baseDomain), { done(null) }, { done(it) }) }

    @Test
    fun builtClientCarriesScaleTypeAndProcessor() {
        val egl = EglBase.create()
        val processor = object : VideoProcessor { override fun onFrameCaptured(frame: VideoFrame) {} }
        TestHost.server
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val client = RealtimeKitMeetingBuilder.setVideoScaleType(VideoScaleType.SCALE_ASPECT_FILL)
            .setVideoProcessor(egl, processor).build(activity)
        // Changing the builder after build must not reach the built client: the renderer still
        // reports FILL below, so the scale type is fixed when build runs.
        RealtimeKitMeetingBuilder.setVideoScaleType(VideoScaleType.SCALE_ASPECT_FIT)

        assertEquals(null, init(client, TestHost.token("meeting-build", "ann")))
        // The processor and EGL context given to the builder reach the shared Webrtc holder as the
        // same instances once init succeeds.
        assertSame(processor, Webrtc.videoProcessor)
        assertSame(egl, Webrtc.eglBase)
        val renderer = client.localUser.selfPreview!!.findViewById<SurfaceViewRenderer>(R.id.video_renderer)
        // scalingType is private in SurfaceViewRenderer, so it is read by reflection from the self
        // preview's renderer, which is found by its layout id.
        val scaling = SurfaceViewRenderer::class.java.getDeclaredField("scalingType").apply { isAccessible = true }
        assertEquals(RendererCommon.ScalingType.SCALE_ASPECT_FILL, scaling.get(renderer))
    }

    @Test
    fun initTakesTitleSelfAndPermissionsFromTheServer() {
        // The title is set on the server before init, so reading it from client.meta shows that
        // init fetched it.
        TestHost.server.meeting("meeting-init").title = "Weekly sync"
        val client = TestHost.client()
        assertEquals(null, init(client, TestHost.token("meeting-init", "hana", preset = "host", name = "Hana")))
        assertEquals("Weekly sync", client.meta.meetingTitle)
        assertEquals("hana", client.localUser.userId)
        assertEquals("Hana", client.localUser.name)
        // Permissions follow the token's preset: the host preset can kick, and a token with no
        // preset cannot.
        assertTrue(client.localUser.permissions.host.canKickParticipant)
        val guest = TestHost.client()
        assertEquals(null, init(guest, TestHost.token("meeting-init", "gus")))
        assertFalse(guest.localUser.permissions.host.canKickParticipant)
    }

    @Test
    fun initReportsATokenTheServerRefuses() {
        val client = TestHost.client()
        val events = RoomEvents().also { client.addMeetingRoomEventListener(it) }
        val encoder = Base64.getUrlEncoder().withoutPadding()
        // The token is unsigned: its header says alg none, its payload names meeting-401 with an
        // exp of 1, long past, and its signature part is just x. It still parses as a JWT, so the
        // refusal comes back as UnauthorisedParticipant rather than InvalidAuthToken.
        val expired = encoder.encodeToString("""{"alg":"none"}""".toByteArray()) + "." + encoder.encodeToString(
            """{"meetingId":"meeting-401","orgId":"org","participantId":"ann","exp":1}""".toByteArray()) + ".x"
        val error = init(client, expired)
        assertTrue(error is MeetingError.UnauthorisedParticipant)
        // The listener hears of the failure apart from the init callback and possibly later, so
        // the test waits for it.
        TestHost.await { events.initError != null }
        assertTrue(events.initError is MeetingError.UnauthorisedParticipant)
    }

    @Test
    fun initReportsATokenItCannotReadAndCanBeRetried() {
        val client = TestHost.client()
        // A string without the dot-separated parts of a JWT fails as InvalidAuthToken.
        assertTrue(init(client, "not-a-jwt") is MeetingError.InvalidAuthToken)
        // a failed init leaves the client open to an init with a good token
        assertEquals(null, init(client, TestHost.token("meeting-retry", "ann")))
    }

    @Test
    fun joinSeesOthersAndLeaveIsSeenByThem() {
        val ann = TestHost.joined("meeting-join", "ann")
        val bob = TestHost.client()
        val events = RoomEvents().also { bob.addMeetingRoomEventListener(it) }
        assertEquals(null, init(bob, TestHost.token("meeting-join", "bob")))
        assertEquals(null, TestHost.call { done -> bob.joinRoom({ done(null) }, { done(it) }) })
        // The success callback and onMeetingRoomJoinCompleted are separate, so the event is
        // awaited before the participant list is read.
        TestHost.await { "joined" in events.seen }
        // joined lists only remote participants: bob sees ann and not himself.
        assertEquals(listOf("ann"), bob.participants.joined.map { it.userId })

        val left = mutableListOf<String>()
        ann.addParticipantsEventListener(object : RtkParticipantsEventListener {
            override fun onParticipantLeave(participant: RtkRemoteParticipant) { left += participant.userId }
        })
        assertEquals(null, TestHost.call { done -> bob.leaveRoom({ done(null) }, { done(it) }) })
        // Both sides must settle: bob's own leave event, and ann's onParticipantLeave carrying
        // exactly bob.
        assertTrue(TestHost.await { "left" in events.seen && left == listOf("bob") })

        // after a leave, the same client inits and joins again
        assertEquals(null, init(bob, TestHost.token("meeting-join", "bob")))
        assertEquals(null, TestHost.call { done -> bob.joinRoom({ done(null) }, { done(it) }) })
        assertEquals(listOf("ann"), bob.participants.joined.map { it.userId })
        assertEquals(null, TestHost.call { done -> ann.release({ done(null) }, { done(it) }) })
    }

    @Test
    fun droppedSocketResumesUnderItsPeerId() {
        val ann = TestHost.joined("meeting-drop", "ann")
        val bob = TestHost.joined("meeting-drop", "bob")
        val events = RoomEvents().also { bob.addMeetingRoomEventListener(it) }
        // The server drops bob's socket by his peer id, localUser.id, not by his userId.
        runBlocking { TestHost.server.meeting("meeting-drop").drop(bob.localUser.id) }

        // The first socket update is RECONNECTING, and a later update is CONNECTED with
        // reconnected set.
        assertTrue(TestHost.await { events.sockets.any { it.socketState == SocketState.CONNECTED && it.reconnected } })
        assertEquals(SocketState.RECONNECTING, events.sockets.first().socketState)
        // A participant who joins after the resume checks that bob still gets room events; each
        // side then lists bob only once.
        TestHost.joined("meeting-drop", "cat")
        assertTrue(TestHost.await { bob.participants.joined.map { it.userId }.sorted() == listOf("ann", "cat") })
        assertEquals(listOf("bob", "cat"), ann.participants.joined.map { it.userId }.sorted())
    }

    @Test
    fun socketRefusedUnderItsPeerIdRejoinsUnderANewOne() {
        val ann = TestHost.joined("meeting-rejoin", "ann")
        val bob = TestHost.joined("meeting-rejoin", "bob")
        val oldId = bob.localUser.id
        // With end = true the old peer id is not resumed; the test waits, under the larger 40_000
        // limit, for bob to hold a new id.
        runBlocking { TestHost.server.meeting("meeting-rejoin").drop(oldId, end = true) }

        // ann listing exactly one participant, whose id is bob's new one, shows the old peer was
        // removed and not kept beside him.
        assertTrue(TestHost.await(40_000) { bob.localUser.id != oldId && ann.participants.joined.map { it.id } == listOf(bob.localUser.id) })
        assertEquals(listOf("ann"), bob.participants.joined.map { it.userId })
    }
}
