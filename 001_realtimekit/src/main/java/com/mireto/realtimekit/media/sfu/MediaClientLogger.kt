/*
 * Routes media client trace calls to RtkLogger: errors go to error, plain logs to debug and
 * warnings to warn, and a throwable is passed on when given.
 */
package com.mireto.realtimekit.media.sfu

import com.mireto.realtimekit.internal.media.logger.IMediaClientLogger
import com.mireto.realtimekit.observability.RtkLogger

internal class MediaClientLogger : IMediaClientLogger {
    override fun traceError(message: String) {
        RtkLogger.error(message)
    }

    override fun traceError(
        message: String,
        throwable: Throwable,
    ) {
        RtkLogger.error(message, throwable)
    }

    override fun traceLog(message: String) {
        RtkLogger.debug(message)
    }

    override fun traceWarning(message: String) {
        RtkLogger.warn(message)
    }
}
