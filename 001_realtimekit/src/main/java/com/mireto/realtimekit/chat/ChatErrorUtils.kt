/*
 * Holds the chat error codes and message texts, plus the ErrorStringProvider overrides used when
 * chat errors print themselves through errorToString. Error classes read a code constant, and
 * often a message constant or builder, from here when they are built. getErrorClassName maps an
 * error to a short subtype name, and getErrorDataString adds extra fields for rate-limit errors.
 * Codes are grouped by hundreds: 40xx general, 41xx text, 42xx file, 43xx pin, 44xx edit and 45xx
 * delete.
 */
package com.mireto.realtimekit.chat

import com.mireto.realtimekit.chat.models.MessageRateLimit
import com.mireto.realtimekit.errors.ErrorStringProvider
import com.mireto.realtimekit.errors.RtkError

object ChatErrorUtils : ErrorStringProvider<RtkError>() {

    // Global chat error codes
    const val ERR_CODE_PERMISSION_DENIED = 4000
    const val ERR_CODE_CONFIG_ERROR = 4001
    const val ERR_CODE_RATE_LIMIT_BREACHED = 4002
    const val ERR_CODE_PIN_ERROR = 4301


    // Text message
    const val ERR_CODE_BLANK_MESSAGE = 4101
    const val ERR_CODE_CHAR_LIMIT_EXCEEDED = 4102

    // File message
    const val ERR_CODE_FILE_FORMAT_NOT_ALLOWED = 4201
    const val ERR_CODE_FILE_READ_FAILED = 4202
    const val ERR_CODE_FILE_UPLOAD_FAILED = 4203

    // Edit message
    const val ERR_CODE_EDIT_PERMISSION_DENIED = 4401
    const val ERR_CODE_EDIT_BLANK_MESSAGE = 4402
    const val ERR_CODE_EDIT_CHAR_LIMIT_EXCEEDED = 4403
    const val ERR_CODE_EDIT_READ_FAILED = 4404
    const val ERR_CODE_EDIT_UPLOAD_FAILED = 4405
    const val ERR_CODE_EDIT_FORMAT_NOT_ALLOWED = 4406
    const val ERR_CODE_EDIT_NOT_FOUND = 4407
    const val ERR_CODE_EDIT_NETWORK_ERROR = 4408

    // Delete message
    const val ERR_CODE_DELETE_NOT_FOUND = 4501
    const val ERR_CODE_DELETE_PERMISSION_DENIED = 4502
    const val ERR_CODE_DELETE_NETWORK_ERROR = 4503

    // Messages
    const val ERR_MSG_BLANK_MESSAGE = "Message cannot be empty or only whitespaces."
    const val ERR_MSG_FILE_UPLOAD_FAILED = "File upload failed. Please try again later."
    const val ERR_MSG_EDIT_BLANK_MESSAGE = "Message cannot be blank."
    const val ERR_MSG_EDIT_UPLOAD_FAILED = "File upload failed."
    /**
     * ChatEditError.NotFound and ChatDeleteError.NotFound both append the message id to this
     * prefix, so id "m1" yields "Message not found: m1".
     */
    const val ERR_MSG_NOT_FOUND_PREFIX = "Message not found: "

    /**
     * Builds the text for ChatEditError.CharacterLimitExceeded; a limit of 200 gives "Message
     * exceeds character limit of 200 characters."
     */
    fun getCharLimitReachedMessage(characterLimit: Int): String {
        return "Message exceeds character limit of $characterLimit characters."
    }

    /**
     * Reads maxMessages and intervalInSeconds from the limit; values of 5 and 60 give "Rate limit
     * of 5 messages per 60 seconds reached."
     */
    fun getRateLimitBreachedMessage(messageRateLimit: MessageRateLimit): String {
        return "Rate limit of ${messageRateLimit.maxMessages} " +
            "messages per ${messageRateLimit.intervalInSeconds} seconds reached."
    }

    /**
     * Only the text and file RateLimitBreached errors carry extra data: their secondsUntilReset is
     * appended to the base text, so a value of 12 adds ", secondsUntilReset=12". Every other error
     * gets the base string unchanged.
     */
    override fun getErrorDataString(error: RtkError): String {
        return when (error) {
            is ChatTextError.RateLimitBreached ->
                super.getErrorDataString(error) + ", secondsUntilReset=${error.secondsUntilReset}"
            is ChatFileError.RateLimitBreached ->
                super.getErrorDataString(error) + ", secondsUntilReset=${error.secondsUntilReset}"
            else -> super.getErrorDataString(error)
        }
    }

    /**
     * Family checks run in order and the first match wins. Text, file, edit and delete errors are
     * resolved to a subtype name by the helpers below, config and pin errors report one fixed
     * name, and any other RtkError reports "ChatError".
     */
    override fun getErrorClassName(error: RtkError): String {
        return when (error) {
            is ChatTextError -> getChatTextErrorClassName(error)
            is ChatFileError -> getChatFileErrorClassName(error)
            is ChatConfigError -> "ChatConfigError"
            is ChatPinError -> "ChatPinError"
            is ChatEditError -> getChatEditErrorClassName(error)
            is ChatDeleteError -> getChatDeleteErrorClassName(error)
            else -> "ChatError"
        }
    }

    /**
     * Returns the bare subtype name, so the text, file, edit and delete PermissionDenied errors
     * all report "PermissionDenied" and differ only in code; an unlisted subtype falls back to the
     * family name.
     */
    private fun getChatTextErrorClassName(error: ChatTextError): String {
        return when (error) {
            is ChatTextError.CharacterLimitExceeded -> "CharacterLimitExceeded"
            is ChatTextError.MessageIsBlank -> "MessageIsBlank"
            is ChatTextError.PermissionDenied -> "PermissionDenied"
            is ChatTextError.RateLimitBreached -> "RateLimitBreached"
            else -> "ChatTextError"
        }
    }

    private fun getChatFileErrorClassName(error: ChatFileError): String {
        return when (error) {
            is ChatFileError.FileFormatNotAllowed -> "FileFormatNotAllowed"
            is ChatFileError.PermissionDenied -> "PermissionDenied"
            is ChatFileError.RateLimitBreached -> "RateLimitBreached"
            is ChatFileError.ReadFailed -> "ReadFailed"
            is ChatFileError.UploadFailed -> "UploadFailed"
            else -> "ChatFileError"
        }
    }

    private fun getChatEditErrorClassName(error: ChatEditError): String {
        return when (error) {
            is ChatEditError.CharacterLimitExceeded -> "CharacterLimitExceeded"
            is ChatEditError.FileFormatNotAllowed -> "FileFormatNotAllowed"
            is ChatEditError.MessageIsBlank -> "MessageIsBlank"
            is ChatEditError.NotFound -> "NotFound"
            is ChatEditError.PermissionDenied -> "PermissionDenied"
            is ChatEditError.ReadFailed -> "ReadFailed"
            is ChatEditError.UploadFailed -> "UploadFailed"
            is ChatEditError.NetworkError -> "NetworkError"
            else -> "ChatEditError"
        }
    }

    private fun getChatDeleteErrorClassName(error: ChatDeleteError): String {
        return when (error) {
            is ChatDeleteError.NotFound -> "NotFound"
            is ChatDeleteError.PermissionDenied -> "PermissionDenied"
            is ChatDeleteError.NetworkError -> "NetworkError"
            else -> "ChatDeleteError"
        }
    }
}
