/*
 * Wraps the report of a finished screen share disable as a coroutine body, so the callback runs on
 * whichever scope launches it.
 */
package com.mireto.realtimekit.self

import com.mireto.realtimekit.self.errors.ScreenShareError
import kotlinx.coroutines.CoroutineScope

/** Reports a finished screen share disable to [onResult]. */
internal class RtkSelfParticipantDisableScreenShareClosure1x1(
    private val onResult: (ScreenShareError?) -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        reportScreenShareDisabled(onResult)
    }
}
