package com.mireto.realtimekit.internal.media.logger

/**
 * Tracing sink of the media client; trace() is the data channel's detail level and goes to the
 * log level unless an implementation says otherwise.
 */
interface IMediaClientLogger {
    fun traceLog(message: String)

    fun traceWarning(message: String)

    fun traceError(message: String)

    /**
     * Same as traceError(message), but also carries the cause.
     */
    fun traceError(message: String, throwable: Throwable)

    fun trace(message: String) = traceLog(message)
}
