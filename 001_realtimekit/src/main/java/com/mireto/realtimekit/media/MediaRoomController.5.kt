package com.mireto.realtimekit.media

import com.mireto.realtimekit.events.InternalEvents
import com.mireto.realtimekit.internal.media.webrtc.producer.ProducerState
import com.mireto.realtimekit.internal.media.webrtc.producer.ProducerType
import com.mireto.realtimekit.observability.RtkLogger
import com.mireto.realtimekit.utils.DeadlockDetectingMutex
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

@Suppress("TooManyFunctions", "LargeClass")
internal class MediaRoomController(
    /** Participants management */
    val rtkParticipants: RtkParticipants
) :
    IRoomNodeController,
    InternalEvents {
    private val logTag = "[BUILD: ${BuildInfo.BUILD_VERSION}]"
    private var roomJoiningInProgress = false

    private val transportMutex = DeadlockDetectingMutex()

    private var lastRejoinTime: Instant? = null

    suspend fun reJoinRoom() {
        val now = Clock.System.now()

        // check if atleast 5 seconds has passed since last rejoin
        if (lastRejoinTime != null && (now - lastRejoinTime!!).inWholeMilliseconds >= 5000) {
            roomJoiningInProgress = true
            reset()
            // The time is recorded before joining, so another call within 5 seconds is skipped
            // even while this join is still running.
            lastRejoinTime = now
            // Joining holds transportMutex so it cannot overlap other work guarded by the same
            // lock.
            transportMutex.withLock {
                joinMediaRoom(true)
            }
        }
    }

    private fun getProducerById(producerId: String): ProducerState? {
        return rtkParticipants.joined.flatMap { it.producers.values }.find { it.producerId == producerId }
    }

    private fun getAllProducersForPeer(peerId: String): List<ProducerState> {
        // An unknown peer gives an empty list, not null.
        return rtkParticipants.joined.find { it.id == peerId }?.producers?.values?.toList() ?: emptyList()
    }

    fun addProducerToParticipant(state: ProducerState) {
        val existingParticipant =
            rtkParticipants.joined.find { it.id == state.producingPeerId }
                ?: run {
                    RtkLogger.warn("$logTag: createConsumer: participant not found")
                    // The producer is dropped if its peer has not joined.
                    return
                }
        val type = ProducerType.fromState(state)
        // Producers are keyed by type, so a new producer replaces this participant's earlier one
        // of the same type.
        existingParticipant.producers[type] = state
    }

}
