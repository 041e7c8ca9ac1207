package com.mireto.realtimekit.self

import com.mireto.realtimekit.self.errors.ScreenShareError
import kotlinx.coroutines.CoroutineScope

/** Reports the result of enabling the screen share to [onResult]; null means it started. */
internal class RtkSelfParticipantEnableScreenShareClosure1x1(
    private val onResult: (ScreenShareError?) -> Unit,
    private val error: ScreenShareError?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Only errors go through reportScreenShareError. Success calls onResult(null) directly.
        if (error != null) reportScreenShareError(onResult, error) else onResult(null)
    }
}
