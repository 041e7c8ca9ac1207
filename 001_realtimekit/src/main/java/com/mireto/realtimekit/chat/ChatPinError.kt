/*
 * A single pin error type with the fixed code 4301 and a caller-supplied message, printed through
 * ChatErrorUtils.
 */
package com.mireto.realtimekit.chat

import com.mireto.realtimekit.errors.RtkError

class ChatPinError(errorMessage: String) : RtkError {
    override val code: Int = ChatErrorUtils.ERR_CODE_PIN_ERROR
    override val message: String = errorMessage
    override fun toString(): String = ChatErrorUtils.errorToString(this)
}
