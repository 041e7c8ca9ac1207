/*
 * Sealed outcome type holding a value as Success or Failure, which dispatchResult branches on.
 */
package com.mireto.realtimekit.utils

sealed class Result<SuccessType, FailureType> {
    class Success<R>(val value: R) : Result<Nothing, Nothing>()

    class Failure<R>(val value: R) : Result<Nothing, Nothing>()
}
