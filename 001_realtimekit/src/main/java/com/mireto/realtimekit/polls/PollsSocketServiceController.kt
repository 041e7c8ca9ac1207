/*
 * Connects polls to a socket service. It subscribes to poll create and update events, decodes
 * their payloads with the generated ADAPTER codecs, converts each wire poll into a Poll model and
 * passes it to the base controller's onNewPoll. Outgoing polls and votes are encoded the same way
 * and sent under their event ids. Live updates arrive only after setupEvents has subscribed, and
 * loadPolls fetches the polls that already exist.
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

internal class PollsSocketServiceController(
    permissions: PollPermissions,
    private val socket: SocketService
) : BasePollsController(permissions) {

    override fun setupEvents() {
        RtkLogger.info("RealtimeKitPolls::using socket-service polls::")
        // Both events share one listener, which checks the event id again before decoding.
        socket.subscribe(PollSocketEvent.CREATE_POLL.id, pollSocketListener)
        socket.subscribe(PollSocketEvent.UPDATE_POLL.id, pollSocketListener)
    }

    private val pollSocketListener = object : SocketServiceEventListener {
        override fun onEvent(event: Int, eventId: String?, payload: ByteArray?) {
            if (payload == null) {
                RtkLogger.warn("PollsSocketServiceController::socketEvent $event::received payload is null")
                return
            }
            if (event == PollSocketEvent.CREATE_POLL.id || event == PollSocketEvent.UPDATE_POLL.id) {
                RtkLogger.info("RealtimeKitPolls::onEvent::event $event")
                // A decoded response with no poll is ignored. Live events pass true, while
                // loadPolls passes false for each poll in its initial batch.
                UpdatePollResponse.ADAPTER.decode(payload).poll?.let { poll ->
                    onNewPoll(parsePoll(poll), true)
                }
            }
        }
    }

    override suspend fun loadPolls() {
        RtkLogger.debug("RealtimeKitPolls::loadPolls::")
        try {
            // A null reply loads nothing. Any exception, including a decode failure, is swallowed,
            // so items keeps whatever it held before.
            socket.request(PollSocketEvent.GET_POLLS.id, null)?.let { payload ->
                GetPollsResponse.ADAPTER.decode(payload).also { response ->
                    response.polls.forEach { poll ->
                        onNewPoll(parsePoll(poll), false)
                    }

                    // Listeners get one batched onPollUpdates after every fetched poll is added,
                    // and only when items is non-empty.
                    if (items.isNotEmpty()) {
                        emitEvent {
                            it.onPollUpdates(items)
                        }
                    }
                }
            }
        } catch (_: Exception) {
        }
    }

    override suspend fun sendPoll(
        question: String,
        options: List<String>,
        anonymous: Boolean,
        hideVotes: Boolean
    ) {
        RtkLogger.info("RealtimeKitPolls::sendPoll::")
        val poll = NewPollRequest(question, options, anonymous, hideVotes)
        val encoded = NewPollRequest.ADAPTER.encode(poll)
        socket.send(PollSocketEvent.CREATE_POLL.id, encoded)
    }

    override suspend fun sendVote(pollMessage: Poll, pollOption: PollOption) {
        RtkLogger.info("RealtimeKitPolls::sendVote::")
        // The vote names the option by its position in the poll's options list, so the third
        // option is sent as index 2.
        val optionIndex = pollMessage.options.indexOf(pollOption)
        val votePoll = VotePollRequest(pollMessage.id, optionIndex)
        val encoded = VotePollRequest.ADAPTER.encode(votePoll)
        socket.send(PollSocketEvent.VOTE_POLL.id, encoded)
    }

    private fun parsePoll(poll: socket.polls.Poll): Poll {
        val options = arrayListOf<PollOption>()
        val users = arrayListOf<String>()
        poll.options.forEach { option ->
            val votes = arrayListOf<PollVote>()
            // The empty votes list is filled by the loop below. A missing count becomes 0.
            options.add(PollOption(option.text, votes, option.count?.toInt() ?: 0))
            option.votes.forEach { pollVote ->
                votes.add(PollVote(pollVote.user_id, pollVote.name))
                // Voter ids are collected across all options and de-duplicated on return, so [a,
                // b, a] becomes [a, b].
                users.add(pollVote.user_id)
            }
        }
        return Poll(
            poll.poll_id,
            poll.question,
            poll.anonymous,
            poll.hide_votes,
            poll.created_by,
            options,
            users.distinct()
        )
    }
}
