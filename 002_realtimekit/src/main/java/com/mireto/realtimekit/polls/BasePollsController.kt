/*
 * Keeps the local list of polls and tells registered listeners when polls arrive or change,
 * leaving transport to subclasses. Creating a poll or voting only forwards to the abstract
 * sendPoll and sendVote. onNewPoll merges an incoming poll into items and emits events only when
 * asked to.
 */
package com.mireto.realtimekit.polls

import com.mireto.realtimekit.events.EventEmitter
import com.mireto.realtimekit.network.info.PollPermissions
import com.mireto.realtimekit.observability.RtkLogger

abstract class BasePollsController(val permissions: PollPermissions) :
    EventEmitter<RtkPollsEventListener>(), IPollsController {
    override var items: ArrayList<Poll> = arrayListOf()
    /**
     * Init only calls setupEvents, which a subclass supplies.
     */
    override fun init() {
        setupEvents()
    }

    override suspend fun createPoll(
        question: String,
        options: List<String>,
        anonymous: Boolean,
        hideVotes: Boolean
    ) {
        sendPoll(question, options, anonymous, hideVotes)
    }

    /**
     * This is called when we get a new poll or a poll update
     * if emit is `true`, the listener is also notified
     */
    fun onNewPoll(poll: Poll, emit: Boolean) {
        // Without view permission the poll is neither stored nor emitted, only logged.
        if (!permissions.canView) {
            RtkLogger.warn("PollsController::onNewPoll::not permitted to view poll")
            return
        }

        // Index holds the matching Poll, found by id, or null, not a position.
        val index = this.items.find { it.id == poll.id}

        if (index == null) {
            items.add(poll)
            if(emit) {
                emitEvent {it.onNewPoll(poll)}
                // Listeners get the live mutable list itself rather than a copy.
                emitEvent { it.onPollUpdates(items) }
            }
        } else {
            // Only options and voted come from the incoming poll; question, flags and creator keep
            // their first-seen values.
            val updatedPoll = index.copy(
                options = poll.options,
                voted = poll.voted
            )

            val idx = items.indexOf(index)

            // Replacing at the same position keeps list order stable, so an updated poll does not
            // move to the end.
            items.removeAt(idx)
            items.add(idx, updatedPoll)

            if(emit) {
                emitEvent { it.onPollUpdate(updatedPoll) }
                emitEvent { it.onPollUpdates(items) }
            }
        }
    }

    override suspend fun vote(pollMessage: Poll, pollOption: PollOption) {
        sendVote(pollMessage, pollOption)
    }

    abstract suspend fun sendVote(pollMessage: Poll, pollOption: PollOption)

    abstract suspend fun sendPoll(
        question: String,
        options: List<String>,
        anonymous: Boolean,
        hideVotes: Boolean
    )


}
