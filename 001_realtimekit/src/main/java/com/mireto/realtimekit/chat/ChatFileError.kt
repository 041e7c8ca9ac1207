package com.mireto.realtimekit.chat

import com.mireto.realtimekit.chat.models.MessageRateLimit
import com.mireto.realtimekit.errors.RtkError

/**
 * Errors from sending a file or image message.
 */
sealed class ChatFileError(override val code: Int, override val message: String) : RtkError {

    /**
     * The text comes from ChatErrorUtils. A rate-limit message is built from the limit alone, so
     * secondsUntilReset is not part of it. Permission and rate-limit codes are the same ones the
     * text errors use.
     */
    override fun toString(): String = ChatErrorUtils.errorToString(this)

    /** The current user does not have permission to send files here. */
    class PermissionDenied(errorMessage: String) :
        ChatFileError(ChatErrorUtils.ERR_CODE_PERMISSION_DENIED, errorMessage)

    /** Too many messages were sent within the rate-limit interval. */
    class RateLimitBreached(rateLimit: MessageRateLimit, val secondsUntilReset: Long) :
        ChatFileError(ChatErrorUtils.ERR_CODE_RATE_LIMIT_BREACHED, ChatErrorUtils.getRateLimitBreachedMessage(rateLimit))

    /** The file could not be read. */
    class ReadFailed(errorMessage: String) :
        ChatFileError(ChatErrorUtils.ERR_CODE_FILE_READ_FAILED, errorMessage)

    /** The file format is not allowed. */
    class FileFormatNotAllowed(errorMessage: String) :
        ChatFileError(ChatErrorUtils.ERR_CODE_FILE_FORMAT_NOT_ALLOWED, errorMessage)

    /** The file upload failed. */
    class UploadFailed :
        ChatFileError(ChatErrorUtils.ERR_CODE_FILE_UPLOAD_FAILED, ChatErrorUtils.ERR_MSG_FILE_UPLOAD_FAILED)
}
