package com.mireto.realtimekit.participants

import com.mireto.realtimekit.host.TestHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The roster, grid pages, active speaker and a remote participant's video. */
@RunWith(RobolectricTestRunner::class)
class ParticipantsJobsTest {
    @Test
    fun rosterPagesActiveSpeakerAndRemoteVideo() {
        val ann = TestHost.joined("roster", "ann")
        val joinedSeen = mutableListOf<String>()
        ann.addParticipantsEventListener(object : RtkParticipantsEventListener {
            override fun onParticipantJoin(participant: RtkRemoteParticipant) { joinedSeen += participant.userId }
        })
        // Six others: one more than page 0 holds beside Ann (6 a page, self included).
        val names = (1..6).map { "p$it" }
        // Only the last joiner is kept; it is used at the end to check the active speaker.
        val last = names.map { TestHost.joined("roster", it) }.last()

        assertTrue(TestHost.await { joinedSeen == names })
        val others = ann.participants
        assertEquals(names, others.joined.map { it.userId })
        // Page 0 shows five others because Ann takes one of its six places.
        assertTrue(TestHost.await { others.active.size == 5 })
        assertTrue(TestHost.await { others.joined.all { it.videoEnabled } })
        assertNotNull(others.joined.first().getVideoView())
        assertEquals(2, others.pageCount)
        assertTrue(others.canGoNextPage)

        others.setPage(1)
        assertTrue(TestHost.await { others.currentPageNumber == 1 })
        // Page 1 lists all six others in join order, not only the one left over from page 0.
        assertEquals(names, others.active.map { it.userId })
        assertTrue(others.canGoPreviousPage && !others.canGoNextPage)
        others.setPage(0)
        assertTrue(TestHost.await { others.currentPageNumber == 0 && others.active.size == 5 })

        // The server's selected peers at the last join rank Ann (the first with audio) as the speaker.
        assertTrue(TestHost.await { last.participants.lastActiveSpeaker?.userId == "ann" })
    }

    @Test
    fun pageZeroTakesSelectedPeersFirstThenFillsFromTheJoined() {
        // Self and a selected peer that is no longer eligible are skipped; the cap holds.
        assertEquals(listOf("c", "b", "d"),
            buildPage0PeerList("self", listOf("self", "c", "gone", "b"), linkedSetOf("b", "c", "d", "e"), 3))
    }
}
