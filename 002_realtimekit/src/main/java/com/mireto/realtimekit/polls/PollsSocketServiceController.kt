/*
 * Handles polls over the socket service. setupEvents subscribes one listener to create and update
 * events, and loadPolls fetches the existing polls. sendPoll and sendVote encode requests with
 * their ADAPTERs and send them. Each incoming poll is converted by parsePoll and handed to
 * onNewPoll from BasePollsController, which also owns items and emitEvent. Create and update
 * events reach this controller only after setupEvents has subscribed.
 */
package com.mireto.realtimekit.polls

import com.mireto.realtimekit.network.info.PollPermissions
import com.mireto.realtimekit.observability.RtkLogger
import com.mireto.realtimekit.socket.socketservice.SocketService
import com.mireto.realtimekit.socket.socketservice.SocketServiceEventListener
import socket.polls.GetPollsResponse
import socket.polls.NewPollRequest
import socket.polls.UpdatePollResponse
import socket.polls.VotePollRequest

internal class PollsSocketServiceController constructor(
    permissions: PollPermissions,
    private val socket: SocketService
) : BasePollsController(permissions) {
    override fun setupEvents() {
        RtkLogger.info("RealtimeKitPolls::using socket-service polls::")
        // Both events share one listener, which dispatches on the event id.
        socket.subscribe(PollSocketEvent.CREATE_POLL.id, pollSocketListener)
        socket.subscribe(PollSocketEvent.UPDATE_POLL.id, pollSocketListener)
    }

    override suspend fun loadPolls() {
        RtkLogger.debug("RealtimeKitPolls::loadPolls::")
        // Any exception from the request or from decoding is swallowed. Items then keep whatever
        // polls were added before the failure, and nothing is emitted.
        try {
            // A null response skips decoding and emits nothing.
            socket.request(PollSocketEvent.GET_POLLS.id, null)?.let {
                // Loaded polls pass changeType false, while live socket events pass true.
                GetPollsResponse.ADAPTER.decode(it).polls.forEach { poll ->
                    onNewPoll(parsePoll(poll), changeType = false)
                }

                // This sends one batched update with all held items after loading, and none when
                // items is empty.
                if (items.isNotEmpty()) {
                    emitEvent {
                        it.onPollUpdates(items)
                    }
                }
            }
        } catch (exception: Exception) {
            // failed requests are ignored
        }
    }

    override suspend fun sendPoll(question: String, options: List<String>, anonymous: Boolean, hideVotes: Boolean) {
        RtkLogger.info("RealtimeKitPolls::sendPoll::")
        // The question and options are sent as given, with no blank or count check here.
        val pollRequest = NewPollRequest(question, options, anonymous, hideVotes)
        socket.send(PollSocketEvent.CREATE_POLL.id, NewPollRequest.ADAPTER.encode(pollRequest))
    }

    override suspend fun sendVote(pollMessage: Poll, pollOption: PollOption) {
        RtkLogger.info("RealtimeKitPolls::sendVote::")
        // The option is sent by its position in the poll's list; for options [A, B], voting B
        // sends 1. indexOf uses data-class equality, and an option not in the list gives -1.
        val voteRequest = VotePollRequest(
            pollMessage.id,
            pollMessage.options.indexOf(pollOption)
        )
        socket.send(PollSocketEvent.VOTE_POLL.id, VotePollRequest.ADAPTER.encode(voteRequest))
    }

    private val pollSocketListener = object : SocketServiceEventListener {
        override fun onEvent(event: Int, eventId: String, payload: ByteArray?) {
            // A null payload is logged and the event is dropped.
            if (null == payload) {
                RtkLogger.warn("PollsSocketServiceController::socketEvent $event::received payload is null")
                return
            }

            when (event) {
                PollSocketEvent.CREATE_POLL.id, PollSocketEvent.UPDATE_POLL.id -> {
                    RtkLogger.info("RealtimeKitPolls::onEvent::event $event")
                    val pollUpdateResponse = UpdatePollResponse.ADAPTER.decode(payload)
                    // An update that carries no poll is dropped without a log.
                    val pollMessage = pollUpdateResponse.poll ?: return

                    onNewPoll(message = parsePoll(pollMessage), changeType = true)
                }
            }
        }
    }

    private fun parsePoll(pollMessage: socket.polls.Poll): com.mireto.realtimekit.polls.Poll {
        val options = mutableListOf<PollOption>()
        val votedUsers = mutableListOf<String>()

        pollMessage.options.forEach { pollOption ->
            val votes = mutableListOf<PollVote>()
            // The option keeps a reference to votes, so votes added below appear in it. A missing
            // count becomes 0; the count is not derived from the votes.
            val option = PollOption(pollOption.text, votes, pollOption.count?.toInt() ?: 0)
            pollOption.votes.forEach { vote ->
                votes.add(PollVote(vote.user_id, vote.name))
                // Every voter across all options is collected here. distinct later keeps one entry
                // per user, so a user listed under two options appears once.
                votedUsers.add(vote.user_id)
            }
            options.add(option)
        }

        return com.mireto.realtimekit.polls.Poll(
            pollMessage.poll_id,
            pollMessage.question,
            pollMessage.anonymous,
            pollMessage.hide_votes,
            pollMessage.created_by,
            options,
            votedUsers.distinct()
        )
    }
}
