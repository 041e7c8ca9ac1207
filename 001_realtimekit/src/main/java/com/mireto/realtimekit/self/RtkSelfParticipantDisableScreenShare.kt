package com.mireto.realtimekit.self

import com.mireto.realtimekit.self.errors.ScreenShareError

/**
 * Reports a successful screen share disable by invoking the callback without an error.
 */
internal suspend fun reportScreenShareDisabled(
    onResult: (ScreenShareError?) -> Unit
) {
    // A null error is how the callback signals that disabling succeeded.
    onResult(null)
}
