package com.mireto.realtimekit.participants

import com.mireto.realtimekit.host.TestHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 10: the roster, grid pages, active speaker and a remote participant's video. */
@RunWith(RobolectricTestRunner::class)
class ParticipantsJobsTest {
    @Test
    fun rosterPagesActiveSpeakerAndRemoteVideo() {
        val ann = TestHost.joined("job10-roster", "ann")
        val joinedSeen = mutableListOf<String>()
        ann.addParticipantsEventListener(object : RtkParticipantsEventListener {
            override fun onParticipantJoin(participant: RtkRemoteParticipant) { joinedSeen += participant.userId }
        })
        TestHost.joined("job10-roster", "bob")
        val cid = TestHost.joined("job10-roster", "cid")

        assertTrue(TestHost.await { joinedSeen == listOf("bob", "cid") })

        val others = ann.participants
        assertEquals(listOf("bob", "cid"), others.joined.map { it.userId })
        assertTrue(TestHost.await { others.active.map { it.userId }.toSet() == setOf("bob", "cid") })
        assertTrue(TestHost.await { others.joined.all { it.videoEnabled } })
        assertNotNull(others.joined.first().getVideoView())

        others.setPage(1)
        assertTrue(TestHost.await { others.currentPageNumber == 1 })
        assertEquals(listOf("bob", "cid"), others.active.map { it.userId })
        others.setPage(0)
        assertTrue(TestHost.await { others.currentPageNumber == 0 })

        // The server's selected peers at Cid's join rank Ann (the first with audio) as the speaker.
        assertTrue(TestHost.await { cid.participants.lastActiveSpeaker?.userId == "ann" })
    }

    @Test
    fun pageZeroTakesSelectedPeersFirstThenFillsFromTheJoined() {
        // Self and a selected peer that is no longer eligible are skipped; the cap holds.
        assertEquals(listOf("c", "b", "d"),
            buildPage0PeerList("self", listOf("self", "c", "gone", "b"), linkedSetOf("b", "c", "d", "e"), 3))
    }
}
