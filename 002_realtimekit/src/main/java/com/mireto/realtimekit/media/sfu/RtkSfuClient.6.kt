package com.mireto.realtimekit.media.sfu

import com.mireto.realtimekit.internal.media.webrtc.consumer.Consumer
import com.mireto.realtimekit.internal.media.webrtc.consumer.ConsumerId
import com.mireto.realtimekit.internal.media.webrtc.producer.ProducerId
import com.mireto.realtimekit.meta.MediaConnectionStateProvider
import com.mireto.realtimekit.observability.RtkLogger
import com.mireto.realtimekit.socket.handlers.SFUSocketHandler
import com.mireto.realtimekit.utils.DeadlockDetectingMutex
import com.mireto.realtimekit.utils.SynchronizedMap
import media.edge.ConsumerCloseRequest

internal class RtkSfuClient(
    private val socketHandler: SFUSocketHandler,
) : IRtkSfu,
    MediaConnectionStateProvider {
    private val default = ""
    private val logTag = "${default}SfuClient"

    private val producersInProgress: MutableList<ProducerId> = mutableListOf()

    private val _consumers = SynchronizedMap<ConsumerId, Consumer>()

    override suspend fun closeConsumer(
        consumerId: ConsumerId,
        force: Boolean?,
    ) {
        RtkLogger.info("$logTag::closeConsumer::${consumerId.toString()}")
        closeConsumers(listOf(consumerId), force)
    }

    override suspend fun closeConsumers(
        consumerIds: List<ConsumerId>,
        force: Boolean?,
    ) {
        RtkLogger.info("$logTag::closeConsumers::")
        // Collect the ids of consumers that are still known
        val availableConsumerIds = mutableListOf<ConsumerId>()

        for (consumerId in consumerIds) {
            val consumer = _consumers.withLock { get(consumerId) }
            if (consumer == null) {
                RtkLogger.info("$logTag: CloseConsumer: Consumer Id = ${consumerId.toString()} not found")
                continue
            }
            availableConsumerIds.add(consumerId)
        }

        var shouldClose = true
        val closeConsumersMutex = DeadlockDetectingMutex()
        try {
            // With no known ids, no request is sent and the loop below has nothing to close.
            if (availableConsumerIds.isNotEmpty()) {
                val consumerIdValues = availableConsumerIds.map { it.value }
                val closeRequest = ConsumerCloseRequest(consumerIdValues)
                closeConsumersMutex.withLock {
                    socketHandler.closeConsumer(closeRequest)
                }
            }
        } catch (e: Exception) {
            RtkLogger.info("$logTag: Error on Closing Consumer: $e")
            // On failure the consumers are only closed locally when forced
            shouldClose = (force == true)
        }

        // A failed request without force leaves every consumer open and still in the map.
        if (!shouldClose) {
            return
        }

        for (consumerId in availableConsumerIds) {
            // Each consumer is looked up again, since the map may have changed during the request.
            val consumer = _consumers.withLock { get(consumerId) }
            consumer?.close("Manually closed")
        }
    }

    override suspend fun cleanupConsumers(peerId: String?) {
        RtkLogger.info("$logTag::cleanupConsumers::${peerId}")
        // This is cleared for every call, even when only one peer's consumers are cleaned up.
        producersInProgress.clear()
        val consumers =
            _consumers.withLock {
                when {
                    // The ids are copied while the lock is held, so the list does not follow later
                    // changes to the map.
                    peerId != null -> keys.filter { this[it]?.peerId == peerId }
                    else -> keys.toList()
                }
            }
        // Forced, so these consumers are closed locally even when the server request fails.
        closeConsumers(consumers, true)
    }

    override suspend fun destroyConsumers() {
        RtkLogger.info("$logTag::destroyConsumers::")
        // Consumers are disposed and dropped without any close request to the server.
        _consumers.withLock {
            forEach { (_, consumer) -> consumer.dispose() }
            clear()
        }
        RtkLogger.info("$logTag::destroyConsumers")
    }
}
