/*
 * Declares what a polls controller exposes: the current polls, setup, poll creation, voting and
 * loading existing polls.
 */
package com.mireto.realtimekit.polls

interface IPollsController {
    val items: List<Poll>
    fun init()
    fun setupEvents()
    suspend fun createPoll(
        question: String,
        options: List<String>,
        anonymous: Boolean,
        hideVotes: Boolean
    )

    suspend fun vote(pollMessage: Poll, pollOption: PollOption)

    suspend fun loadPolls()
}
