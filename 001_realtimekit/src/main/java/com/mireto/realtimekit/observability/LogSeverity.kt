package com.mireto.realtimekit.observability

/**
 * Enum class representing the different types of logs
 * that can be logged by the [RtkLogger].
 */
enum class LogSeverity {
  Debug,
  Info,
  Warn,
  /**
   * Error entries are pushed immediately by logEntry instead of waiting.
   */
  Error,
}
