package com.mireto.realtimekit.internal.sockrates

import kotlin.time.Duration

/**
 * Represents the failure reason of an outgoing data request.
 *
 * @property event The event associated with this request.
 * @property messageId The unique message ID of this request.
 */
sealed class RequestResponseFailureReason
/**
 * Private constructor plus sealed class keeps the subtypes limited to the three nested here, so a
 * when over them can be exhaustive.
 */
private constructor(
  val event: Int,
  val messageId: String?,
) : FailureReason() {

  /**
   * A failure is due to the socket connection not being established.
   *
   * @property event The event associated with this request.
   * @property messageId The unique message ID of this request.
   */
  class SocketNotConnected internal constructor(event: Int, messageId: String?) :
      RequestResponseFailureReason(event, messageId)

  /**
   * A failure is due to the request possibly being sent, but the server not responding within a
   * certain timeout.
   *
   * @property event The event associated with this request.
   * @property messageId The unique message ID of this request.
   * @property timeout The time spent waiting for a response.
   */
  class ResponseTimeout internal constructor(event: Int, messageId: String?, val timeout: Duration) :
      RequestResponseFailureReason(event, messageId)

  /**
   * A failure is due to any other reason.
   *
   * @property event The event associated with this request.
   * @property messageId The unique message ID of this request.
   * @property cause The underlying cause of the error.
   */
  class Other internal constructor(event: Int, messageId: String?, val cause: Exception) :
      RequestResponseFailureReason(event, messageId)
}
