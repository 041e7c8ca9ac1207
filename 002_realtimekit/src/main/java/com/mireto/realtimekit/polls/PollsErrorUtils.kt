/*
 * Supplies the codes, messages and subclass names that PollsError uses. The codes run from 5000 to
 * 5005, one per subclass. The message builders read no state except the option threshold, so they
 * return the same text on every call.
 */
package com.mireto.realtimekit.polls

import com.mireto.realtimekit.errors.ErrorStringProvider

internal object PollsErrorUtils : ErrorStringProvider<PollsError>() {
    /**
     * This value is put into the minimum-option message, so the text reads "greater than 2".
     */
    const val minimumOptionRequired = 2

    /**
     * Each code is distinct, so a code identifies exactly one PollsError subclass.
     */
    const val ERR_CODE_CREATE_POLL_PERMISSION_DENIED = 5000
    const val ERR_CODE_INPUT_POLL_QUESTION_BLANK = 5001
    const val ERR_CODE_POLL_OPTIONS_NOT_ENOUGH = 5002;
    const val ERR_CODE_POLL_OPTION_BLANK = 5003;
    const val ERR_CODE_CANNOT_VOTE_POLL = 5004;
    const val ERR_CODE_POLL_ID_INVALID = 5005;

    /**
     * Returns the simple name of each listed subclass. Any other PollsError falls through to the
     * generic "PollsError".
     */
    override fun getErrorClassName(error: PollsError): String {
        return when (error) {
            is PollsError.CreatePollNotAllowed -> "CreatePollNotAllowed"
            is PollsError.VotePollNotAllowed -> "VotePollNotAllowed"
            is PollsError.QuestionIsEmpty -> "QuestionIsEmpty"
            is PollsError.OptionIsEmpty -> "OptionIsEmpty"
            is PollsError.MinimumOptionRequired -> "MinimumOptionRequired"
            is PollsError.InvalidPollId -> "InvalidPollId"
            else -> "PollsError"
        }
    }

    internal fun getPollMinimumOptionRequiredMessage(): String {
        return "Poll must contain the options/choices greater than $minimumOptionRequired"
    }

    internal fun getInputPollQuestionCannotBeBlankMessage(): String {
        return "Poll question can't be blank or empty"
    }

    internal fun getCannotVoteMessage(): String {
        return "You are not allowed to vote on poll, Please check your permissions"
    }

    internal fun getPollIdShouldBeValidMessage(): String {
        return "Passed pollId is Invalid"
    }

    internal fun getCannotCreatePollMessage(): String {
        return "You are not allowed to create poll, Please check your permissions"
    }

    internal fun getOptionCannotBeBlankMessage(): String {
        return "Poll options/choices can't be blank or empty"
    }
}
