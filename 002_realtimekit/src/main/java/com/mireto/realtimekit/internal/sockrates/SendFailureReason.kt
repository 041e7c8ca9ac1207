package com.mireto.realtimekit.internal.sockrates

/**
 * Represents a failure reason for a send operation.
 *
 * @param event The event
 * @param messageId The message id of the message
 */
sealed class SendFailureReason(val event: Int, val messageId: String?) : FailureReason() {
    /**
     * Indicates that the socket is not connected.
     *
     * @param event The event
     * @param messageId The message id of the message
     */
    class SocketNotConnected(event: Int, messageId: String?) : SendFailureReason(event, messageId)
    /**
     * Indicates that the send operation failed for another reason.
     *
     * @param cause The exception that caused the failure
     */
    class Other(event: Int, messageId: String?, val cause: Exception) : SendFailureReason(event, messageId)
}
