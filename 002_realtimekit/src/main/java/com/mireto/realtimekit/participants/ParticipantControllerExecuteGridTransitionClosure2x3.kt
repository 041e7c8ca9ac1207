/*
 * Applies a grid transition by launching coroutines in the caller's scope: one job for each peer
 * to deactivate, and one job that activates all eligible peers in a single call. Both paths skip
 * the self participant. Whether the room call succeeds or throws, each path ends by recording the
 * peer's state in the controller's grid state.
 */
package com.mireto.realtimekit.participants

import com.mireto.realtimekit.observability.RtkLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Applies a [GridTransition]: each peer to deactivate gets its own job, the remaining joined peers
 * to activate are activated in one batch. The self participant is skipped.
 */
internal class ParticipantControllerExecuteGridTransitionClosure2x3(
    private val transition: GridTransition,
    private val controller: ParticipantController,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Each deactivation runs in its own job, so one failing peer does not stop the others, and
        // invoke does not wait for these jobs.
        transition.toDeactivate.filter { it != controller.selfParticipant.id }.forEach { peerId ->
            scope.launch {
                try {
                    controller.roomNodeController.deactivatePeer(peerId)

                    // The view is destroyed only if the peer is still joined and videoUtils is not
                    // null.
                    val participant = controller.joinedParticipants.find { it.id == peerId }
                    if (participant != null) {
                        controller.videoUtils?.destroyView(participant)
                    }

                    controller.gridState.markPeerDeactivated(peerId)
                    RtkLogger.debug("ParticipantController::executeGridTransition::deactivated::$peerId")
                } catch (e: CancellationException) {
                    // This is rethrown so cancelling the scope is not swallowed by the generic
                    // catch below.
                    throw e
                } catch (e: Exception) {
                    controller.gridState.markPeerDeactivated(peerId)
                }
            }
        }

        // For example, toActivate [self, a, b] with only a joined yields [a].
        val peersToActivate = transition.toActivate
            .filter { it != controller.selfParticipant.id }
            .filter { peerId -> controller.joinedParticipants.any { it.id == peerId } }

        if (peersToActivate.isNotEmpty()) {
            scope.launch {
                try {
                    controller.roomNodeController.activatePeers(peersToActivate)

                    peersToActivate.forEach { peerId ->
                        controller.gridState.markPeerActivated(peerId)
                        RtkLogger.debug("ParticipantController::executeGridTransition::activated::$peerId")
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    RtkLogger.error("ParticipantController::executeGridTransition::batch_activation_failed", e)
                    // A failed batch still marks every peer activated, the same as on success.
                    peersToActivate.forEach { peerId ->
                        controller.gridState.markPeerActivated(peerId)
                    }
                }
            }
        }
    }
}
