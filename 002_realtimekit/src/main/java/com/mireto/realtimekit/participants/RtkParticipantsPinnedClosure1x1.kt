/*
 * Exposes the participant controller's pinned participant as a suspend closure over a coroutine
 * scope, yielding null when the controller holds no pinned participant.
 */
package com.mireto.realtimekit.participants

import kotlinx.coroutines.CoroutineScope

/** Reads the pinned participant from the participant controller. */
internal class RtkParticipantsPinnedClosure1x1(
    private val participants: RtkParticipants,
) : suspend (CoroutineScope) -> RtkRemoteParticipant? {
    override suspend fun invoke(scope: CoroutineScope): RtkRemoteParticipant? =
        participants.participantController.pinnedParticipant
}
