/*
 * Drives one meeting's transcription through TestHost. A line sent before Ann joins must show up
 * in her ai.transcripts. A partial and then a final line from Bob must then reach her listener in
 * that order, and the history must end with two entries. The test closes by having both clients
 * leave, waiting on each leave callback.
 */
package com.mireto.realtimekit.ai

import com.mireto.realtimekit.host.TestHost
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The transcript so far is fetched at init, and live lines reach the AI listener (a final line
 *  replaces the speaker's pending partial one). */
@RunWith(RobolectricTestRunner::class)
class AiJobsTest {
    @Test
    fun transcripts() {
        val meeting = TestHost.server.meeting("ai")
        val bob = TestHost.joined("ai", "bob")
        // Bob's line is sent before Ann joins, so only the fetch at her init can put it in her
        // transcripts.
        runBlocking { meeting.transcribe(bob.localUser.id, "good morning, all") }
        val ann = TestHost.joined("ai", "ann")
        assertTrue(TestHost.await { ann.ai.transcripts.isNotEmpty() })
        assertEquals("good morning, all", ann.ai.transcripts.single().transcript)

        val live = mutableListOf<RtkTranscriptionData>()
        ann.addAiEventListener(object : RtkAiEventListener {
            override fun onTranscript(transcriptionData: RtkTranscriptionData) { live += transcriptionData }
        })
        runBlocking { meeting.transcribe(bob.localUser.id, "next item", partial = true) }
        assertTrue(TestHost.await { live.isNotEmpty() })
        assertEquals("bob", live.single().userId)
        assertEquals("next item", live.single().transcript)
        assertTrue(live.single().isPartialTranscript)
        // The timestamp is compared with a one-minute tolerance rather than an exact value.
        assertTrue(Math.abs(live.single().timestamp - System.currentTimeMillis()) < 60_000)

        // the final line replaces the peer's pending partial one and keeps its id
        runBlocking { meeting.transcribe(bob.localUser.id, "next item is budget") }
        assertTrue(TestHost.await { live.size == 2 })
        assertEquals(live[0].id, live[1].id)
        // Two entries, not three: the partial line was replaced rather than appended.
        assertEquals(listOf("good morning, all", "next item is budget"), ann.ai.transcripts.map { it.transcript })
        assertFalse(ann.ai.transcripts.last().isPartialTranscript)
        TestHost.call { done -> ann.leaveRoom({ done(null) }, { done(it) }) }
        TestHost.call { done -> bob.leaveRoom({ done(null) }, { done(it) }) }
    }
}
