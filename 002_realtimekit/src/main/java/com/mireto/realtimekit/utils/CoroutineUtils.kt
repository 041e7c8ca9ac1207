/*
 * Delivers a finished Result to a callback from a new coroutine on the given scope, passing null
 * on success and the error value on failure.
 */
package com.mireto.realtimekit.utils

import com.mireto.realtimekit.errors.RtkError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

object CoroutineUtils {
    fun <ErrorT : RtkError> dispatchResult(
        scope: CoroutineScope,
        result: Result<Unit, ErrorT>,
        onResult: (error: ErrorT?) -> Unit,
    ) {
        // dispatchResult returns before onResult runs.
        scope.launch {
            when (result) {
                is Result.Success -> onResult(null)
                is Result.Failure<ErrorT> -> onResult(result.value)
            }
        }
    }
}
