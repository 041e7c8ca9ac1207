package com.mireto.realtimekit.polls

import com.mireto.realtimekit.events.EventEmitter
import com.mireto.realtimekit.network.info.PollPermissions
import com.mireto.realtimekit.observability.RtkLogger

/**
 * Shared poll state for one session; subclasses supply only the transport for sending polls and
 * votes, while the list and event handling live here.
 */
abstract class BasePollsController(val permissions: PollPermissions) :
  IPollsController,
  EventEmitter<RtkPollsEventListener>() {
  override var items: ArrayList<Poll> = arrayListOf()

  abstract suspend fun sendVote(pollMessage: Poll, pollOption: PollOption)

  abstract suspend fun sendPoll(
    question: String,
    options: List<String>,
    anonymous: Boolean,
    hideVotes: Boolean
  )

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

  fun onNewPoll(poll: Poll, emit: Boolean) {
    // Without view permission incoming polls are dropped entirely, so items stays empty and no
    // events fire.
    if (!permissions.canView) {
      RtkLogger.warn("PollsController::onNewPoll::not permitted to view poll")
      return
    }

    // First search for the poll in the list
    val pollInList = items.firstOrNull { it.id == poll.id }

    // If the poll is not found, then it's a new poll so just add it to the list
    if (pollInList == null) {
      // Polls are matched by id, so a repeated poll never creates a second entry.
      items.add(poll)
      if (emit) {
        emitEvent { it.onNewPoll(poll) }
        emitEvent { it.onPollUpdates(items) }
      }
      return
    }
    // If the poll is found, then it's an existing poll so just update the options
    val newPoll =
      pollInList.copy(
        options = poll.options,
        voted = poll.voted,
      )
    // Remove the old poll from the list
    val indexInList = items.indexOf(pollInList)
    // Replacing at the same index keeps the list in arrival order, so listeners see a stable
    // ordering after updates.
    items.removeAt(indexInList)
    // Add the new poll to the list
    items.add(indexInList, newPoll)

    if (emit) {
      // emit false updates items silently, letting callers load many polls and notify once.
      emitEvent { it.onPollUpdate(newPoll) }
      emitEvent { it.onPollUpdates(items) }
    }
  }

  override suspend fun vote(pollMessage: Poll, pollOption: PollOption) {
    sendVote(pollMessage, pollOption)
  }
}
