/*
 * Forwards each call stats log call to RtkLogger at the matching level; no filtering or formatting
 * happens here.
 */
package com.mireto.realtimekit.controllers

import com.mireto.realtimekit.internal.callstats.utils.Logger
import com.mireto.realtimekit.observability.RtkLogger

/** Call stats logger that writes to the SDK's own log. */
internal class ControllerInitialiseCallStatsClientClosure2 : Logger {
  override fun error(content: String, cause: Throwable?) {
    // Passes the cause only when present, and uses RtkLogger's message-only overload otherwise.
    if (cause != null) RtkLogger.error(content, cause) else RtkLogger.error(content)
  }

  override fun debug(content: String) {
    RtkLogger.debug(content)
  }

  override fun warn(content: String) {
    RtkLogger.warn(content)
  }

  override fun info(content: String) {
    RtkLogger.info(content)
  }
}
