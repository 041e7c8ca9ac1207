/*
 * Checks the waiting room with one host and two clients that wait. Each waiter inits, listens for
 * its own waitlist status and starts a join that completes only once it is admitted. The host sees
 * both waiters through its listener and its waitlisted list, accepts ann and rejects bob, and each
 * side's status is then checked. ann's join must complete and move her from the waitlist into the
 * joined list.
 */
package com.mireto.realtimekit.waitingroom

import com.mireto.realtimekit.RealtimeKitClient
import com.mireto.realtimekit.host.TestHost
import com.mireto.realtimekit.models.RtkMeetingInfo
import com.mireto.realtimekit.participants.RtkRemoteParticipant
import com.mireto.realtimekit.self.RtkSelfEventListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WaitlistJobsTest {
    /** Two participants wait; the host sees both, accepts one (whose join completes) and rejects the other. */
    @Test
    fun hostAcceptsOneAndRejectsAnother() {
        val host = TestHost.joined("wait", "host", "host")
        val waiting = mutableListOf<String>()
        host.addWaitlistEventListener(object : RtkWaitlistEventListener {
            override fun onWaitListParticipantJoined(participant: RtkRemoteParticipant) { waiting += participant.userId }
        })
        val (ann, annStatus, annJoined) = waiter("ann")
        val (bob, bobStatus, _) = waiter("bob")
        // lastOrNull: each waiter's latest status must be WAITING before the host acts.
        assertTrue(TestHost.await { annStatus.lastOrNull() == WaitListStatus.WAITING && bobStatus.lastOrNull() == WaitListStatus.WAITING })
        assertTrue(TestHost.await { waiting.containsAll(listOf("ann", "bob")) && host.participants.waitlisted.size == 2 })

        // Waiters are picked by user id but accepted or rejected by the waitlisted entry's id.
        host.participants.acceptWaitingRoomRequest(host.participants.waitlisted.first { it.userId == "ann" }.id)
        host.participants.rejectWaitingRoomRequest(host.participants.waitlisted.first { it.userId == "bob" }.id)
        assertTrue(TestHost.await { WaitListStatus.ACCEPTED in annStatus && WaitListStatus.REJECTED in bobStatus })
        // The flag is set by ann's joinRoom success callback, so this shows her join completed
        // after she was accepted.
        assertTrue(TestHost.await { annJoined[0] })
        assertTrue(TestHost.await { host.participants.joined.any { it.userId == "ann" } && host.participants.waitlisted.isEmpty() })
        // bob's client keeps the REJECTED status.
        assertEquals(WaitListStatus.REJECTED, bob.localUser.waitListStatus)
        assertTrue(ann.localUser.waitListStatus == WaitListStatus.ACCEPTED)
    }

    /** A client with the waiting_room preset that has asked to join: its statuses and whether its join completed. */
    private fun waiter(id: String): Triple<RealtimeKitClient, MutableList<WaitListStatus>, BooleanArray> {
        // init is awaited, but joinRoom is not, because the join only completes once a host admits
        // the client.
        val client = TestHost.client()
        val token = TestHost.token("wait", id, "waiting_room")
        check(TestHost.call { done -> client.init(RtkMeetingInfo(token, baseDomain = TestHost.server.baseDomain), { done(null) }, { done(it) }) } == null)
        val statuses = mutableListOf<WaitListStatus>()
        // The listener is added before joinRoom so the first WAITING status is not missed.
        client.addSelfEventListener(object : RtkSelfEventListener {
            override fun onWaitListStatusUpdate(waitListStatus: WaitListStatus) { statuses += waitListStatus }
        })
        // A one-element array lets the success lambda set a flag the test can read later.
        val joined = BooleanArray(1)
        // The failure callback does nothing, so a rejected join leaves joined[0] false.
        client.joinRoom({ joined[0] = true }, { })
        return Triple(client, statuses, joined)
    }
}
