/*
 * Holds either a success value or a failure value, never both.
 */
package com.mireto.realtimekit.utils

sealed class Result<out SuccessType, out FailureType> {
  data class Success<T>(val value: T) : Result<T, Nothing>()

  data class Failure<T>(val value: T) : Result<Nothing, T>()
}
