package com.mireto.realtimekit.chat

import com.mireto.realtimekit.chat.models.MessageRateLimit
import com.mireto.realtimekit.errors.RtkError

/**
 * Errors from sending a text message.
 */
sealed class ChatTextError(override val code: Int, override val message: String) : RtkError {

    /**
     * The permission and rate-limit codes are shared with the file errors, so the code alone does
     * not say which kind of send failed. The limit message is built from charLimit.
     */
    override fun toString(): String = ChatErrorUtils.errorToString(this)

    /** The current user does not have permission to send this message. */
    class PermissionDenied(errorMessage: String) :
        ChatTextError(ChatErrorUtils.ERR_CODE_PERMISSION_DENIED, errorMessage)

    /** Too many messages were sent within the rate-limit interval. */
    class RateLimitBreached(rateLimit: MessageRateLimit, val secondsUntilReset: Long) :
        ChatTextError(ChatErrorUtils.ERR_CODE_RATE_LIMIT_BREACHED, ChatErrorUtils.getRateLimitBreachedMessage(rateLimit))

    /** The message text was blank. */
    class MessageIsBlank : ChatTextError(ChatErrorUtils.ERR_CODE_BLANK_MESSAGE, ChatErrorUtils.ERR_MSG_BLANK_MESSAGE)

    /** The message text exceeded the character limit. */
    class CharacterLimitExceeded(charLimit: Int) :
        ChatTextError(ChatErrorUtils.ERR_CODE_CHAR_LIMIT_EXCEEDED, ChatErrorUtils.getCharLimitReachedMessage(charLimit))
}
