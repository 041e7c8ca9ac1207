/*
 * Adapts three lambdas to TestObserver so callers can pass plain functions, and each override
 * forwards its arguments unchanged to the matching lambda.
 */
package com.mireto.realtimekit.internal.callstats.observers

class InternalTestObserver(
    private val onDoneCb: (data: Any) -> Unit,
    private val onFailureCb: (reason: String, lastUpdatedResults: Any?) -> Unit,
    private val onErrorCb: (ex: Exception) -> Unit,
) : TestObserver {
    override fun onDone(data: Any) {
        onDoneCb(data)
    }

    override fun onFailure(
        reason: String,
        lastUpdatedResults: Any?,
    ) {
        onFailureCb(reason, lastUpdatedResults)
    }

    override fun onError(ex: Exception) {
        onErrorCb(ex)
    }
}
