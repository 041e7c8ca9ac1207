/*
 * Reports how a test ended: done with data, failure with partial results, or an exception.
 */
package com.mireto.realtimekit.internal.callstats.observers

interface TestObserver {
    fun onDone(data: Any)

    fun onFailure(
        reason: String,
        lastUpdatedResults: Any?,
    )

    fun onError(ex: Exception)
}
