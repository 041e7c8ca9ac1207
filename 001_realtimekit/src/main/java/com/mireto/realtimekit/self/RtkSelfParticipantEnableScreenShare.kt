package com.mireto.realtimekit.self

import com.mireto.realtimekit.self.errors.ScreenShareError

/**
 * Reports a [ScreenShareError] via the provided callback.
 */
internal suspend fun reportScreenShareError(
    onResult: (ScreenShareError) -> Unit,
    error: ScreenShareError
) {
    // The error is passed through unchanged; this path never signals success.
    onResult(error)
}
