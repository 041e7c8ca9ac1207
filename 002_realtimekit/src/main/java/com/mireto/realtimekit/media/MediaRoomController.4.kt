/*
 * Rejoins the media room under a throttle and finds or attaches producer states stored on joined
 * participants. reJoinRoom sets the joining flag, calls reset, records the time, and then joins
 * while holding transportMutex. The producer helpers search rtkParticipants.joined, and stored
 * producers are keyed by ProducerType.
 */
package com.mireto.realtimekit.media

import com.mireto.realtimekit.internal.media.webrtc.producer.ProducerState
import com.mireto.realtimekit.internal.media.webrtc.producer.ProducerType
import com.mireto.realtimekit.controllers.BaseController
import com.mireto.realtimekit.events.InternalEvents
import com.mireto.realtimekit.observability.RtkLogger
import com.mireto.realtimekit.utils.DeadlockDetectingMutex
import com.mireto.realtimekit.utils.withLock
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

internal class MediaRoomController : BaseController(), IRoomNodeController, InternalEvents {
    private val logTag = "[MediaRoomController]"
    private var roomJoiningInProgress = false
    private var lastRejoinTime: Instant? = null

    private val transportMutex = DeadlockDetectingMutex()

    internal suspend fun reJoinRoom() {
        val now = Clock.System.now()
        // Rejoins at most once every 5 seconds
        if (lastRejoinTime != null && (now - lastRejoinTime!!).inWholeMilliseconds < 5000) {
            return
        }

        roomJoiningInProgress = true

        reset()
        lastRejoinTime = now
        // Holding the lock keeps this join from overlapping any other code that takes
        // transportMutex.
        transportMutex.withLock {
            joinMediaRoom(rejoining = true)
        }
    }

    /**
     * Returns the first match across all joined participants, or null if none matches.
     */
    private fun getProducerById(producerId: String): ProducerState? =
        rtkParticipants.joined
            .flatMap { participant -> participant.producers.values }
            .firstOrNull { it.producerId == producerId }

    /**
     * Returns an empty list when the peer has not joined.
     */
    private fun getAllProducersForPeer(peerId: String): List<ProducerState> =
        rtkParticipants.joined
            .find { it.id == peerId }
            ?.producers
            ?.values
            ?.toList() ?: emptyList()

    private fun addProducerToParticipant(producer: ProducerState) {
        val participant = rtkParticipants.joined.firstOrNull { it.id == producer.producingPeerId }
        if (participant == null) {
            RtkLogger.warn("$logTag: createConsumer: participant not found")
            return
        }

        val producerType = ProducerType.fromState(producer)
        // A producer of the same type replaces the one already stored.
        participant.producers[producerType] = producer
    }
}
