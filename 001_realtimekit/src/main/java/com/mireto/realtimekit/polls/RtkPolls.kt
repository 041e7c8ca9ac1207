package com.mireto.realtimekit.polls

import com.mireto.realtimekit.events.PublicAPIEmitter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext

/**
 * Polls in the meeting. Users can create polls and vote on them, depending on their
 * permissions.
 */
class RtkPolls internal constructor(
    private val pollsController: BasePollsController,
) : PublicAPIEmitter<RtkPollsEventListener>() {

    /**
     * A single thread runs every create and vote in the order the calls were made, so a vote
     * cannot overtake the creation it depends on.
     */
    private val serialScope = CoroutineScope(newSingleThreadContext("RealtimeKitPoll"))

    override val emitterSuperClass: BasePollsController = pollsController

    companion object {

        /**
         * Every key must be present and of the expected type; a missing key or wrong type throws a
         * cast exception instead of returning a partial poll.
         */
        fun fromMap(pollMessage: Map<String, Any>): Poll {
            val options = pollMessage["options"] as List<Map<String, Any>>
            val pollOptions = options.map { item -> PollOption.fromMap(item) }
            return Poll(
                pollMessage["id"] as String,
                pollMessage["question"] as String,
                pollMessage["anonymous"] as Boolean,
                pollMessage["hideVotes"] as Boolean,
                pollMessage["createdBy"] as String,
                pollOptions,
                voted = (pollMessage["voted"] as List<String>)
            )
        }
    }

    /**
     * A list of polls in the meeting, that you and other participants have created in the
     * meeting.
     *
     * @return [Poll] - List.
     */
    val items: List<Poll>
        get() = pollsController.items

    /**
     * Sends a vote for an option of a specific poll.
     *
     * @param pollId - Poll ID
     * @param pollOption - Poll option is unique to the specific poll. When you call the RealtimeKitClient.polls.items
     * returns you get a list of polls. Poll option needs to be selected from the list of options in the poll
     * you are interested in.
     * @return [PollsError] if the operation is not allowed or the poll is not found, otherwise null.
     */
    fun vote(
        pollId: String,
        pollOption: PollOption,
    ): PollsError? {
        if (!pollsController.permissions.canVote) {
            return PollsError.VotePollNotAllowed()
        }

        // The poll is looked up in the locally held list, so a poll that has not yet arrived from
        // the server counts as an invalid id.
        val pollMessage = pollsController.items.find { it.id == pollId }
        if (pollMessage == null) {
            return PollsError.InvalidPollId()
        }

        // Sending happens later on the serial thread; a null return means only that the checks
        // passed, not that the server accepted the vote.
        serialScope.launch {
            pollsController.vote(pollMessage, pollOption)
        }
        return null
    }

    /**
     * Creates a new poll. The RealtimeKitClient.polls.items also holds a copy, which you can access.
     *
     * @param question - Poll Question.
     * @param options - Poll option. A poll comes with multiple options that you set. These options are set by the
     * person who created the poll. When a user votes, they select from these predefined choices.
     * @param anonymous - Hides user name from other users.
     * @param hideVotes - Hides votes. You, or other users, won't know how or how many people have voted in a poll.
     * @return [PollsError] if the poll could not be created, otherwise null.
     */
    fun create(
        question: String,
        options: List<String>,
        anonymous: Boolean,
        hideVotes: Boolean,
    ): PollsError? {
        if (!pollsController.permissions.canCreate) {
            return PollsError.CreatePollNotAllowed()
        }
        if (question.isBlank()) {
            return PollsError.QuestionIsEmpty()
        }
        // At least two options are required, for example a yes and a no.
        if (options.size < 2) {
            return PollsError.MinimumOptionRequired()
        }
        // An option made only of whitespace counts as blank, just as for the question.
        if (options.count { it.isBlank() } > 0) {
            return PollsError.OptionIsEmpty()
        }
        // The new poll is not added to items here; it appears once the server sends the create
        // event back.
        serialScope.launch {
            pollsController.createPoll(question, options, anonymous, hideVotes)
        }
        return null
    }
}
