/*
 * Walks stage access through a host and two webinar viewers: requests, a grant and a denial,
 * joining and leaving the stage, a second request, and removal by the host. Each client has a
 * Heard listener that records callbacks as short strings, and each step waits until the strings or
 * statuses it needs have appeared. The host joins with a token built here, whose payload also sets
 * the view type to WEBINAR.
 */
package com.mireto.realtimekit.stage

import com.mireto.realtimekit.RealtimeKitClient
import com.mireto.realtimekit.host.TestHost
import com.mireto.realtimekit.models.RtkMeetingInfo
import com.mireto.realtimekit.participants.RtkRemoteParticipant
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StageJobsTest {
    /** What a stage listener heard, as short strings. */
    private class Heard : RtkStageEventListener {
        val calls = mutableListOf<String>()
        /**
         * Only the new status is kept, for example status ON_STAGE.
         */
        override fun onStageStatusUpdated(oldStatus: StageStatus, newStatus: StageStatus) { calls += "status $newStatus" }
        override fun onStageAccessRequestAccepted() { calls += "accepted" }
        override fun onStageAccessRequestRejected() { calls += "rejected" }
        override fun onRemovedFromStage() { calls += "removed" }
        override fun onNewStageAccessRequest(participant: RtkRemoteParticipant) { calls += "request ${participant.userId}" }
        override fun onPeerStageStatusUpdated(participant: RtkRemoteParticipant, oldStatus: StageStatus, newStatus: StageStatus) {
            // Changes to other peers are keyed by user id, for example ann OFF_STAGE.
            calls += "${participant.userId} $newStatus"
        }
    }

    /** Viewers request the stage; the host grants one and denies the other, the granted one
     *  joins and leaves, and the host removes one from the stage. */
    @Test
    fun requestGrantDenyJoinLeaveKick() {
        val host = joinedWebinarHost("stage")
        val ann = TestHost.joined("stage", "ann", "webinar_viewer")
        val bob = TestHost.joined("stage", "bob", "webinar_viewer")
        val (h, a, b) = listOf(Heard(), Heard(), Heard())
        host.addStageEventListener(h); ann.addStageEventListener(a); bob.addStageEventListener(b)

        // A viewer cannot join the stage before being granted access.
        assertTrue(ann.stage.join() is StageError.PermissionDenied)
        assertNull(ann.stage.requestAccess())
        assertNull(bob.stage.requestAccess())
        // A viewer's grant is refused; only the host's grant below takes effect.
        assertTrue(bob.stage.grantAccess(listOf("ann")) is StageError.PermissionDenied)
        assertTrue(TestHost.await { "request ann" in h.calls && "request bob" in h.calls })
        // The host's request list must hold both user ids before it grants or denies anything.
        assertTrue(TestHost.await { host.stage.accessRequests.map { it.userId }.toSet() == setOf("ann", "bob") })

        assertNull(host.stage.grantAccess(listOf("ann")))
        assertNull(host.stage.denyAccess(listOf("bob")))
        assertTrue(TestHost.await { "accepted" in a.calls && "rejected" in b.calls })
        // A granted viewer waits at ACCEPTED_TO_JOIN_STAGE until she calls join, while a denied
        // one is back at OFF_STAGE.
        assertEquals(StageStatus.ACCEPTED_TO_JOIN_STAGE, ann.stage.stageStatus)
        assertEquals(StageStatus.OFF_STAGE, bob.stage.stageStatus)

        assertNull(ann.stage.join())
        assertTrue(TestHost.await { "ann ON_STAGE" in h.calls && "status ON_STAGE" in a.calls })
        assertNull(ann.stage.leave())
        assertTrue(TestHost.await { "ann OFF_STAGE" in h.calls && ann.stage.stageStatus == StageStatus.OFF_STAGE })

        // A viewer who was denied may ask again.
        assertNull(bob.stage.requestAccess())
        assertTrue(TestHost.await { host.stage.accessRequests.any { it.userId == "bob" } })
        assertNull(host.stage.grantAccess(listOf("bob")))
        assertTrue(TestHost.await { bob.stage.stageStatus == StageStatus.ACCEPTED_TO_JOIN_STAGE })
        assertNull(bob.stage.join())
        assertTrue(TestHost.await { "bob ON_STAGE" in h.calls })
        // kick takes bob off the stage: he hears removed, and his status returns to OFF_STAGE.
        assertNull(host.stage.kick(listOf("bob")))
        assertTrue(TestHost.await { "removed" in b.calls && bob.stage.stageStatus == StageStatus.OFF_STAGE })
    }

    /**
     * Builds a three-part token of base64url text without padding: a header with alg none, a JSON
     * payload naming the meeting, org, participant, preset host and view type WEBINAR, and a fixed
     * third part.
     */
    private fun joinedWebinarHost(meetingId: String): RealtimeKitClient {
        val client = TestHost.client()
        val e = Base64.getUrlEncoder().withoutPadding()
        val payload = """{"meetingId":"$meetingId","orgId":"org","participantId":"host","preset":"host","viewType":"WEBINAR"}"""
        // The payload is not escaped, so meetingId must not contain quotes.
        val token = e.encodeToString("""{"alg":"none"}""".toByteArray()) + "." + e.encodeToString(payload.toByteArray()) + ".x"
        check(TestHost.call { done -> client.init(RtkMeetingInfo(token, baseDomain = TestHost.server.baseDomain), { done(null) }, { done(it) }) } == null)
        check(TestHost.call { done -> client.joinRoom({ done(null) }, { done(it) }) } == null)
        return client
    }
}
