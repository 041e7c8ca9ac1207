package com.mireto.realtimekit.participants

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
