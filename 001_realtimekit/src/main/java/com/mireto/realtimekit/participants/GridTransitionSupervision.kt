package com.mireto.realtimekit.participants

import com.mireto.realtimekit.observability.RtkLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Applies a grid transition in the receiver scope:
 * 1. Each peer in [GridTransition.toDeactivate] other than self is deactivated in its own coroutine.
 * 2. The peers in [GridTransition.toActivate] other than self that have already joined are
 *    activated together in one coroutine, launched only when there is at least one such peer.
 */
internal fun CoroutineScope.superviseGridTransition(
    transition: GridTransition,
    controller: ParticipantController,
) {
    // Deactivate dropped peers, one coroutine per peer.
    transition.toDeactivate.filter { it != controller.selfParticipant.id }.forEach { peerId ->
        launch { handleDeactivatedPeer(controller, peerId) }
    }

    // Activate only peers that are present in the joined participants.
    val candidates = transition.toActivate
        .filter { it != controller.selfParticipant.id }
        .filter { peerId ->
            controller.joinedParticipants.any { participant -> participant.id == peerId }
        }
    // Skipping the launch when the list is empty avoids starting a coroutine that would activate
    // nobody.
    if (candidates.isNotEmpty()) {
        // All candidates go to a single activatePeers call, while deactivation launches one
        // coroutine per peer. Both are children of the receiver scope, so cancelling the scope
        // cancels them.
        launch { activatePeers(controller, candidates) }
    }
}

// A failed deactivation still marks the peer deactivated, so no peer stays pending.
private suspend fun handleDeactivatedPeer(controller: ParticipantController, peerId: String) {
    try {
        controller.roomNodeController.deactivatePeer(peerId)
        controller.joinedParticipants.find { it.id == peerId }?.let { controller.videoUtils?.destroyView(it) }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        RtkLogger.error("ParticipantController::superviseGridTransition::deactivation_failed::$peerId", e)
    }
    controller.gridState.markPeerDeactivated(peerId)
}

// Peers are marked activated even when the batch call fails, so grid state always moves forward.
private suspend fun activatePeers(controller: ParticipantController, peerIds: List<String>) {
    try {
        controller.roomNodeController.activatePeers(peerIds)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        RtkLogger.error("ParticipantController::superviseGridTransition::batch_activation_failed", e)
    }
    peerIds.forEach { controller.gridState.markPeerActivated(it) }
}
