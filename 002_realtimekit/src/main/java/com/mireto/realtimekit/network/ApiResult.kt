/*
 * Models an API call outcome as Success with data or a Failure with a message; Failure is
 * ApiResult<Nothing>, so covariance fits it into any ApiResult<T>.
 */
package com.mireto.realtimekit.network

sealed interface ApiResult<out T> {
    class Success<out T>(val data: T) : ApiResult<T>

    sealed interface Failure : ApiResult<Nothing>{
        val message: String
        class HttpError(val statusCode: Int, override val message: String) : Failure
        class NetworkError(val cause: Exception) : Failure {
            override val message: String
                get() = cause.message ?: "Network error"
        }

        class SerialisationError(override val message: String) : Failure
    }
}
