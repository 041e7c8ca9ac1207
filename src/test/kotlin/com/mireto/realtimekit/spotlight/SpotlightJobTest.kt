/*
 * Checks that a tab a host syncs reaches a participant who is already in the meeting and also one
 * who joins after the sync. Each participant's listener is added before init, so an update that
 * arrives during or right after the join is not missed. Updates are appended to a list the test
 * passes in, and await polls that list. The expected ActiveTab holds the tab id, its type and the
 * user id of the host who synced it.
 */
package com.mireto.realtimekit.spotlight

import com.mireto.realtimekit.RealtimeKitClient
import com.mireto.realtimekit.RtkMeetingRoomEventListener
import com.mireto.realtimekit.host.TestHost
import com.mireto.realtimekit.models.RtkMeetingInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A host spotlights a tab; the others and a peer that joins later get onActiveTabUpdate. */
@RunWith(RobolectricTestRunner::class)
class SpotlightJobTest {
    /** A client that listens for tab updates from before it inits and joins. */
    private fun joinedListening(meeting: String, participant: String, tabs: MutableList<ActiveTab>): RealtimeKitClient {
        // The client is built by hand so the listener is in place before init and joinRoom.
        val client = TestHost.client()
        client.addMeetingRoomEventListener(object : RtkMeetingRoomEventListener {
            override fun onActiveTabUpdate(meeting: RealtimeKitClient, activeTab: ActiveTab) { tabs += activeTab }
        })
        val info = RtkMeetingInfo(TestHost.token(meeting, participant), baseDomain = TestHost.server.baseDomain)
        // A non-null result is an error from init or joinRoom, and check then throws.
        check(TestHost.call { done -> client.init(info, { done(null) }, { done(it) }) } == null)
        check(TestHost.call { done -> client.joinRoom({ done(null) }, { done(it) }) } == null)
        return client
    }

    @Test
    fun syncTabReachesOthersAndLateJoiners() {
        val host = TestHost.joined("spotlight", "hana", "host")
        val annTabs = mutableListOf<ActiveTab>()
        joinedListening("spotlight", "ann", annTabs)
        // Waits until the host sees ann, so the sync happens only after she is in.
        check(TestHost.await { host.participants.joined.size == 1 })

        host.meta.syncTab("whiteboard", ActiveTabType.PLUGIN)
        assertTrue(TestHost.await { annTabs.isNotEmpty() })
        // last() allows more than one update; the newest must be the whiteboard plugin, synced by
        // hana.
        assertEquals(ActiveTab("whiteboard", ActiveTabType.PLUGIN, "hana"), annTabs.last())

        val bobTabs = mutableListOf<ActiveTab>()
        // bob joins only after the sync, so any update he gets is the tab that is already active.
        joinedListening("spotlight", "bob", bobTabs)
        assertTrue(TestHost.await { bobTabs.isNotEmpty() })
        assertEquals(ActiveTab("whiteboard", ActiveTabType.PLUGIN, "hana"), bobTabs.last())
    }
}
