package com.mireto.realtimekit.polls

import com.mireto.realtimekit.events.ExternalEventListener

/**
 * Listener for receiving poll messages and updates.
 */
interface RtkPollsEventListener : ExternalEventListener {

    /**
     * Called with the list of all existing polls.
     *
     * @param pollItems list of Poll
     */
    fun onPollUpdates(pollItems: List<Poll>) = Unit

    /**
     * Called when a poll is updated.
     *
     * @param poll Poll
     */
    fun onPollUpdate(poll: Poll) = Unit

    /**
     * When new poll created, this callback will be invoked.
     *
     * @param poll Poll
     */
    fun onNewPoll(poll: Poll) = Unit
}
