/*
 * Runs polls through two clients in one meeting and checks what each client's poll list shows. In
 * the first test ann creates a poll, bob learns its id from the new-poll event, each votes for a
 * different option, and both lists must agree on counts and voters. The second test checks that
 * create and vote return errors for bad input. Each cross-client check waits with TestHost.await,
 * because changes arrive asynchronously.
 */
package com.mireto.realtimekit.polls

import com.mireto.realtimekit.RealtimeKitClient
import com.mireto.realtimekit.host.TestHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A poll created by one client, voted on by all, on the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class PollsJobsTest {
    /**
     * Looks the poll up by its question in this client's list; null until the poll has reached
     * this client.
     */
    private fun RealtimeKitClient.poll(question: String) = polls.items.firstOrNull { it.question == question }
    /**
     * Counts per option in option order, so ann voting pizza and bob voting salad gives [1, 1].
     */
    private fun RealtimeKitClient.counts() = poll("Lunch?")?.options?.map { it.count }

    @Test
    fun everyClientShowsTheVotesAndASecondVoteIsNotCounted() {
        val ann = TestHost.joined("polls", "ann")
        val bob = TestHost.joined("polls", "bob")
        val newPolls = mutableListOf<Poll>()
        // Only bob listens for new polls, and the id used for both votes comes from the poll this
        // event delivers.
        bob.addPollsEventListener(object : RtkPollsEventListener {
            override fun onNewPoll(poll: Poll) { newPolls += poll }
        })

        assertNull(ann.polls.create("Lunch?", listOf("pizza", "salad"), anonymous = false, hideVotes = false))
        assertTrue(TestHost.await { newPolls.isNotEmpty() && ann.poll("Lunch?") != null })
        val id = newPolls.single().id
        assertNull(ann.polls.vote(id, ann.poll("Lunch?")!!.options[0]))
        assertNull(bob.polls.vote(id, bob.poll("Lunch?")!!.options[1]))
        assertTrue(TestHost.await { ann.counts() == listOf(1, 1) && bob.counts() == listOf(1, 1) })
        assertEquals(setOf("ann", "bob"), ann.poll("Lunch?")!!.voted.toSet())
        assertEquals(listOf("bob"), ann.poll("Lunch?")!!.options[1].votes.map { it.id })

        // the library sends a second vote; the server, which keeps the voters, does not count it
        assertNull(bob.polls.vote(id, bob.poll("Lunch?")!!.options[0]))
        // Waiting for this later poll to reach both clients gives bob's repeated vote time to be
        // handled before the Lunch? counts are read again.
        assertNull(bob.polls.create("Dessert?", listOf("cake", "fruit"), anonymous = true, hideVotes = true))
        assertTrue(TestHost.await { ann.poll("Dessert?") != null && bob.poll("Dessert?") != null })
        assertEquals(listOf(1, 1), ann.counts())
        assertEquals(listOf(true, true), listOf(ann, bob).map { it.poll("Dessert?")!!.hideVotes })
    }

    @Test
    fun invalidPollsAndVotesAreRefusedBeforeSending() {
        val ann = TestHost.joined("refusals", "ann")
        assertTrue(ann.polls.create("Lunch?", listOf("pizza"), anonymous = false, hideVotes = false) is PollsError.MinimumOptionRequired)
        // An option made only of whitespace counts as empty.
        assertTrue(ann.polls.create("Lunch?", listOf("pizza", " "), anonymous = false, hideVotes = false) is PollsError.OptionIsEmpty)
        assertTrue(ann.polls.vote("no-such-poll", PollOption("pizza", emptyList(), 0)) is PollsError.InvalidPollId)
    }
}
