package com.mireto.realtimekit.errors

/**
 * A generic helper base class to provide the errorToString for errors [RtkError]
 * That achieves the following
 * 1. Keeps the RtkError destructuring logic common across all error types
 * 2. Allows the flexibility to specify the variation in destructuring logic for each error type via its implementing classes
 */
abstract class ErrorStringProvider<T : RtkError> {

    protected abstract fun getErrorClassName(error: T): String

    /**
     * Defaults to the shared "code=…, message=…" form; override only when an error type needs
     * extra fields in its string.
     */
    protected open fun getErrorDataString(error: T): String =
        com.mireto.realtimekit.errors.getErrorDataString(error)

    /**
     * For example an InvalidBaseUrl yields "InvalidBaseUrl(code=1002, message=Invalid base url)".
     */
    fun errorToString(error: T): String = "${getErrorClassName(error)}(${getErrorDataString(error)})"
}
