package com.mireto.realtimekit.self

import kotlinx.coroutines.CoroutineScope

/** Reads whether the setup screen should be shown to the self participant. */
internal class RtkSelfParticipantShouldShowSetupScreenClosure1x1(
    private val selfParticipant: RtkSelfParticipant,
) : suspend (CoroutineScope) -> Boolean {
    /**
     * Delegates to shouldShowSetupScreenResult. The scope argument is unused.
     */
    override suspend fun invoke(scope: CoroutineScope): Boolean =
        selfParticipant.shouldShowSetupScreenResult()
}
