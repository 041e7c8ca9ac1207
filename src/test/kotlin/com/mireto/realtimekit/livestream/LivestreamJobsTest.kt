/*
 * Takes a livestream meeting through its life on the server from TestHost: a host joins and starts
 * the stream, a viewer joins, and the host stops it, while a listener records the host's states
 * and viewer counts. Clients are built with their own token because its payload carries viewType
 * LIVESTREAM, which TestHost.token never sets. Outcomes that arrive asynchronously are checked
 * with TestHost.await, which pumps the main looper until the condition holds or the wait times
 * out.
 */
package com.mireto.realtimekit.livestream

import com.mireto.realtimekit.RealtimeKitClient
import com.mireto.realtimekit.host.TestHost
import com.mireto.realtimekit.models.RtkMeetingInfo
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LivestreamJobsTest {
    /** The host of a livestream meeting starts and stops it; the viewer count follows the room. */
    @Test
    fun startStopAndViewerCount() {
        val host = joinedLivestream("live", "host")
        // Only the new state of each change is recorded, so the list reads as the sequence of
        // states reached.
        val states = mutableListOf<LivestreamState>()
        val counts = mutableListOf<Int>()
        host.addLivestreamEventListener(object : RtkLivestreamEventListener {
            override fun onLivestreamStateChanged(oldState: LivestreamState, newState: LivestreamState) { states += newState }
            override fun onViewerCountUpdated(count: Int) { counts += count }
        })

        assertEquals(LivestreamState.IDLE, host.livestream.state)
        host.livestream.start()
        // Start takes effect asynchronously, so the test waits for STREAMING rather than checking
        // at once.
        assertTrue(TestHost.await { LivestreamState.STREAMING in states })
        assertTrue(host.livestream.playbackUrl!!.endsWith("/live/index.m3u8"))

        val viewer = joinedLivestream("live", "viewer", "webinar_viewer")
        // With the host and the viewer both in the room, the host's count is expected to reach 2.
        assertTrue(TestHost.await { 2 in counts })
        // The viewer never calls start; it must learn the state and the same playback URL from the
        // room.
        assertTrue(TestHost.await { viewer.livestream.state == LivestreamState.STREAMING && viewer.livestream.playbackUrl == host.livestream.playbackUrl })

        host.livestream.stop()
        // The last two recorded states show that stop passes through STOPPING before it returns to
        // IDLE.
        assertTrue(TestHost.await { states.takeLast(2) == listOf(LivestreamState.STOPPING, LivestreamState.IDLE) })
        // Once the stream is idle again, the playback URL is cleared.
        assertEquals(null, host.livestream.playbackUrl)
    }

    private fun joinedLivestream(meetingId: String, participantId: String, preset: String = "host"): RealtimeKitClient {
        val client = TestHost.client()
        val e = Base64.getUrlEncoder().withoutPadding()
        val payload = """{"meetingId":"$meetingId","orgId":"org","participantId":"$participantId","preset":"$preset","viewType":"LIVESTREAM"}"""
        // The token has the same three-part shape as TestHost.token, with alg none and a dummy
        // last segment.
        val token = e.encodeToString("""{"alg":"none"}""".toByteArray()) + "." + e.encodeToString(payload.toByteArray()) + ".x"
        // check throws unless init reports no error; the join below is checked the same way.
        check(TestHost.call { done -> client.init(RtkMeetingInfo(token, baseDomain = TestHost.server.baseDomain), { done(null) }, { done(it) }) } == null)
        check(TestHost.call { done -> client.joinRoom({ done(null) }, { done(it) }) } == null)
        return client
    }
}
