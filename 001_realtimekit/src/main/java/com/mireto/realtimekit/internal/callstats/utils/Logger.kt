package com.mireto.realtimekit.internal.callstats.utils

/**
 * Common log API.
 */
internal interface Logger {

    /**
     * Logs [content] string as error and [cause] as additional information for this error.
     */
    fun error(content: String, cause: Throwable? = null)

    /**
     * Logs [content] string as debug.
     */
    fun debug(content: String)

    /**
     * Logs [content] string as warning.
     */
    fun warn(content: String)

    /**
     * Logs [content] string as info.
     */
    fun info(content: String)

}
