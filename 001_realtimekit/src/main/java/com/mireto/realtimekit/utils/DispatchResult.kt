package com.mireto.realtimekit.utils

/**
 * Invokes onResult with null for a Success, or with the contained value for a Failure.
 */
internal fun dispatchResult(result: Result<*, *>, onResult: (Any?) -> Unit) {
    // The Success value is discarded, so a Failure holding null looks the same as Success.
    when (result) {
        is Result.Success<*> -> onResult(null)
        is Result.Failure<*> -> onResult(result.value)
    }
}
