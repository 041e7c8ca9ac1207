package com.mireto.realtimekit.internal.media.webrtc.transport

import com.mireto.realtimekit.internal.media.HandlerInterface
import com.mireto.realtimekit.internal.media.logger.IMediaClientLogger
import com.mireto.realtimekit.internal.media.webrtc.producer.Producer
import com.mireto.realtimekit.internal.media.webrtc.producer.ProducerId
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Default close reason applied by [closeProducerSendersLocally]. */
internal const val REASON_TRANSPORT_CLOSED: String = "transport closed"

/**
 * Alternative reason callers may pass to closeProducerSendersLocally in place of the default.
 */
internal const val REASON_DISCONNECTION_CLEANUP: String = "disconnection cleanup"

/**
 * Drains [producers] under [producerMutex] and returns the snapshot you need to finish the
 * teardown outside of the mutex.
 *
 * The mutex is held only long enough to copy [Map.values] into a
 * [List] and call [MutableMap.clear] on the source.
 */
internal suspend fun drainProducersForClose(
  producerMutex: Mutex,
  producers: MutableMap<ProducerId, Producer>,
): List<Producer> =
  producerMutex.withLock {
    // Copying before clearing is required: values is a live view, so clearing first would leave
    // the snapshot empty.
    val snapshot = producers.values.toList()
    // Clearing inside the lock means a second caller gets an empty list, so each producer is
    // closed by only one drain.
    producers.clear()
    snapshot
  }

/**
 * Closes each [Producer] in [producersToClose]: deactivates its native
 * sender on [handler] by local id, then closes it via [Producer.close]
 * with [reason]. A failed deactivation is logged and the producer is
 * still closed.
 */
internal suspend fun closeProducerSendersLocally(
  producersToClose: List<Producer>,
  handler: HandlerInterface,
  logger: IMediaClientLogger,
  reason: String = REASON_TRANSPORT_CLOSED,
) {
  // An empty list does nothing; producers are handled one at a time in list order.
  for (producer in producersToClose) {
    try {
      // Only Exception is caught here, so a failure on one producer does not stop the rest from
      // being deactivated and closed.
      handler.deactivateSender(producer.localId)
    } catch (cause: Exception) {
      logger.traceWarning(
        "RtkMediaClient: Transport: failed to deactivate sender for producer=${producer.id} localId=${producer.localId}: $cause",
      )
    }
    // Runs whether or not deactivation succeeded, so every drained producer ends closed.
    producer.close(reason)
  }
}
