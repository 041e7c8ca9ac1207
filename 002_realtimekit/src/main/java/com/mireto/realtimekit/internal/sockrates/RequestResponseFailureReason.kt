package com.mireto.realtimekit.internal.sockrates

/**
 * Represents the reasons for a failed request-response operation
 *
 * @param event The event
 * @param messageId The message ID of the request
 */
sealed class RequestResponseFailureReason(val event: Int, val messageId: String?) : FailureReason() {
    /**
     * Indicates that the socket is not connected.
     *
     * @param event The event
     * @param messageId The message ID of the request
     */
    class SocketNotConnected(event: Int, messageId: String?) : RequestResponseFailureReason(event, messageId)
    /**
     * Indicates that the request encountered another type of failure reason.
     *
     * @param event The event
     * @param messageId The message ID of the request
     * @param cause The exception that caused the failure
     */
    class Other(event: Int, messageId: String?, val cause: Exception) : RequestResponseFailureReason(event, messageId)
    /**
     * Indicates that the request did not receive a response within the specified timeout.
     *
     * @param event The event
     * @param messageId The message ID that timed out
     * @param timeoutInMillis The timeout value in milliseconds
     */
    class ResponseTimeout(event: Int, messageId: String?, val timeoutInMillis: Long) :
        RequestResponseFailureReason(event, messageId)
}
