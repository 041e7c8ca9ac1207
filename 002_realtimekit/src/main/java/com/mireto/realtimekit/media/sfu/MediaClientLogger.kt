/*
 * Adapts IMediaClientLogger to RtkLogger, sending errors to error, warnings to warn, and plain
 * trace logs to debug.
 */
package com.mireto.realtimekit.media.sfu

import com.mireto.realtimekit.internal.media.logger.IMediaClientLogger
import com.mireto.realtimekit.observability.RtkLogger

class MediaClientLogger : IMediaClientLogger {
	override fun traceError(message: String) {
		RtkLogger.error(message)
	}

	override fun traceLog(message: String) {
		RtkLogger.debug(message)
	}

	override fun traceWarning(message: String) {
		RtkLogger.warn(message)
	}
}
