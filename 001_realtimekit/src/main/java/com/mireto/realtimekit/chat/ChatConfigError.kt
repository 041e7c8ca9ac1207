package com.mireto.realtimekit.chat

import com.mireto.realtimekit.errors.RtkError

/**
 * A rejected chat setting (character limit, rate limit); one fixed code, only the text varies.
 */
class ChatConfigError(errorMessage: String) : RtkError {
    /**
     * Every config error shares this code, so they differ only by message.
     */
    override val code: Int = ChatErrorUtils.ERR_CODE_CONFIG_ERROR
    override val message: String = errorMessage
    override fun toString(): String = ChatErrorUtils.errorToString(this)
}
