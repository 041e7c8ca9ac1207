/*
 * Collects SFU events for one producer and acts only on Close. When the event carries a result, it
 * runs the client's producer-close handshake under the shared close mutex. It then removes the
 * producer's type from the client's producers and calls onDisconnect. A guard compares the current
 * coroutine context with the recorded holder, so a nested close fails fast instead of waiting on
 * the lock.
 */
package com.mireto.realtimekit.media.sfu

import com.mireto.realtimekit.internal.media.webrtc.SfuEmitData
import com.mireto.realtimekit.internal.media.webrtc.SfuMediaEvents
import com.mireto.realtimekit.internal.media.webrtc.producer.Producer
import com.mireto.realtimekit.internal.media.webrtc.producer.ProducerType
import com.mireto.realtimekit.observability.RtkLogger
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.withLock

/**
 * Producer collector for handling SFU events
 */
internal class RtkSfuClientHandleProducerClosure2(
    private val client: RtkSfuClient,
    private val producer: Producer,
    private val onDisconnect: () -> Unit,
    private val producerType: ProducerType
) : FlowCollector<SfuEmitData> {
    override suspend fun emit(emitData: SfuEmitData) {
        val event = emitData.event
        if (event is SfuMediaEvents.Close) {
            // A Close without a result skips the handshake but still removes the producer and
            // disconnects.
            event.result?.let { result ->
                val closeProducerOfferSdp = result.offerSdp
                val closeProducerOnAnswerReceived = result.callback
                val reason = event.reason
                    ?: "Reason not provided peepoSad"
                RtkLogger.info("${client.logTag}: Producer Id = ${producer.id} closed with reason: $reason")
                val closeProducerMutex = client.producerCloseMutex
                // The context's hash identifies the caller. A Mutex is not reentrant, so a
                // coroutine that already holds it would suspend on it forever.
                val requestHolder = currentCoroutineContext().hashCode()
                val lockHolder = closeProducerMutex.holderContextId
                if (lockHolder == requestHolder) {
                    // Throwing leaves emit at once, so the producer is neither removed nor
                    // disconnected.
                    throw IllegalStateException(
                        "Deadlock detected: Attempting to acquire lock that is already held by this coroutine. " +
                                "This will cause a deadlock. Check your call stack for nested withLock calls."
                    ).also {
                        RtkLogger.error("Deadlock detected: Attempting to acquire lock that is already held by this coroutine. This will cause a deadlock. Check your call stack for nested withLock calls.", it)
                    }
                }
                // Recorded before locking, so a nested close from the same context hits the check
                // above.
                closeProducerMutex.holderContextId = requestHolder
                try {
                    closeProducerMutex.mutex.withLock {
                        client.handleProducerClose(
                            producer,
                            closeProducerOfferSdp,
                            closeProducerOnAnswerReceived
                        )
                    }
                } finally {
                    // Cleared even when handleProducerClose throws, so a later close in this
                    // context is not mistaken for re-entry.
                    closeProducerMutex.holderContextId = null
                }
            }

            // Removal happens under _producers' own lock, separate from the close mutex, by
            // producer type.
            client._producers.withLock {
                producerType.let { noNullProducerType ->
                    remove(noNullProducerType)
                }
            }
            onDisconnect()
        }
    }
}
