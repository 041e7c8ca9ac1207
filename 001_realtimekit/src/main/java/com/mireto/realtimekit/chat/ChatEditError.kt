package com.mireto.realtimekit.chat

import com.mireto.realtimekit.errors.RtkError

/**
 * Errors from editing a chat message; codes sit in the 4401-4408 range, apart from the send-time
 * text and file codes.
 */
sealed class ChatEditError(override val code: Int, override val message: String) : RtkError {

    /**
     * Uses the shared formatter so the class name and code print the same way as other chat
     * errors.
     */
    override fun toString(): String = ChatErrorUtils.errorToString(this)

    /** The current user does not have permission to edit this message. */
    class PermissionDenied(errorMessage: String) :
        ChatEditError(ChatErrorUtils.ERR_CODE_EDIT_PERMISSION_DENIED, errorMessage)

    /** The updated message text was blank. */
    class MessageIsBlank : ChatEditError(ChatErrorUtils.ERR_CODE_EDIT_BLANK_MESSAGE, ChatErrorUtils.ERR_MSG_EDIT_BLANK_MESSAGE)

    /** The updated message text exceeded the character limit. */
    class CharacterLimitExceeded(charLimit: Int) :
        ChatEditError(ChatErrorUtils.ERR_CODE_EDIT_CHAR_LIMIT_EXCEEDED, ChatErrorUtils.getCharLimitReachedMessage(charLimit))

    /** The replacement file could not be read. */
    class ReadFailed(errorMessage: String) :
        ChatEditError(ChatErrorUtils.ERR_CODE_EDIT_READ_FAILED, errorMessage)

    /** The replacement file upload failed. */
    class UploadFailed :
        ChatEditError(ChatErrorUtils.ERR_CODE_EDIT_UPLOAD_FAILED, ChatErrorUtils.ERR_MSG_EDIT_UPLOAD_FAILED)

    /** The replacement file format is not allowed. */
    class FileFormatNotAllowed(errorMessage: String) :
        ChatEditError(ChatErrorUtils.ERR_CODE_EDIT_FORMAT_NOT_ALLOWED, errorMessage)

    /** Message could not be found. */
    class NotFound(messageId: String) :
        ChatEditError(ChatErrorUtils.ERR_CODE_EDIT_NOT_FOUND, "${ChatErrorUtils.ERR_MSG_NOT_FOUND_PREFIX}$messageId")

    /** A network error occurred while editing the message. */
    class NetworkError(errorMessage: String) :
        ChatEditError(ChatErrorUtils.ERR_CODE_EDIT_NETWORK_ERROR, errorMessage)
}
