package com.mireto.realtimekit.self

import kotlinx.coroutines.CoroutineScope

/** Reads whether the self participant may use host controls on others. */
internal class RtkSelfParticipantCanDoParticipantHostControlsClosure1x1(
    private val selfParticipant: RtkSelfParticipant,
) : suspend (CoroutineScope) -> Boolean {
    /**
     * Delegates to canDoParticipantHostControlsResult. The scope argument is unused.
     */
    override suspend fun invoke(scope: CoroutineScope): Boolean =
        selfParticipant.canDoParticipantHostControlsResult()
}
