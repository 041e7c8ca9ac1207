/*
 * Defines the closed set of poll failures, each pairing a fixed code from PollsErrorUtils with a
 * message built there. Callers can match on the subclass or read code and message through
 * RtkError.
 */
package com.mireto.realtimekit.polls

import com.mireto.realtimekit.errors.RtkError

/**
 * The message is built anew each time a subclass is constructed, since each argument is a call.
 */
sealed class PollsError(override val code: Int, override val message: String) : RtkError {
    class CreatePollNotAllowed: PollsError(PollsErrorUtils.ERR_CODE_CREATE_POLL_PERMISSION_DENIED, PollsErrorUtils.getCannotCreatePollMessage())
    class VotePollNotAllowed: PollsError(PollsErrorUtils.ERR_CODE_CANNOT_VOTE_POLL, PollsErrorUtils.getCannotVoteMessage())
    class QuestionIsEmpty: PollsError(PollsErrorUtils.ERR_CODE_INPUT_POLL_QUESTION_BLANK, PollsErrorUtils.getInputPollQuestionCannotBeBlankMessage())
    class OptionIsEmpty: PollsError(PollsErrorUtils.ERR_CODE_POLL_OPTION_BLANK, PollsErrorUtils.getOptionCannotBeBlankMessage())
    class MinimumOptionRequired: PollsError(PollsErrorUtils.ERR_CODE_POLL_OPTIONS_NOT_ENOUGH, PollsErrorUtils.getPollMinimumOptionRequiredMessage())
    class InvalidPollId: PollsError(PollsErrorUtils.ERR_CODE_POLL_ID_INVALID, PollsErrorUtils.getPollIdShouldBeValidMessage())

    /**
     * Delegates to PollsErrorUtils, whose getErrorClassName maps each subclass to a readable name.
     */
    override fun toString(): String {
        return PollsErrorUtils.errorToString(this)
    }
}
