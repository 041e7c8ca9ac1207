package com.mireto.realtimekit.chat

import com.mireto.realtimekit.errors.RtkError

/**
 * Errors from deleting a chat message; each subclass fixes its own code in the 4501-4503 range, so
 * callers can branch on code alone.
 */
sealed class ChatDeleteError(override val code: Int, override val message: String) : RtkError {

    /**
     * Output is built by ChatErrorUtils, which maps each subclass to its short class name.
     */
    override fun toString(): String = ChatErrorUtils.errorToString(this)

    /** The message could not be found. */
    class NotFound(messageId: String) : ChatDeleteError(
        ChatErrorUtils.ERR_CODE_DELETE_NOT_FOUND,
        "${ChatErrorUtils.ERR_MSG_NOT_FOUND_PREFIX}$messageId"
    )

    /** The current user does not have permission to delete this message. */
    class PermissionDenied(errorMessage: String) :
        ChatDeleteError(ChatErrorUtils.ERR_CODE_DELETE_PERMISSION_DENIED, errorMessage)

    /** A network error occurred while deleting the message. */
    class NetworkError(errorMessage: String) :
        ChatDeleteError(ChatErrorUtils.ERR_CODE_DELETE_NETWORK_ERROR, errorMessage)
}
