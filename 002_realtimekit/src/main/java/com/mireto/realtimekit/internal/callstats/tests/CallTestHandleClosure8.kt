/*
 * Adapts an optional open callback to a suspend Unit handler, which does nothing when the callback
 * is null.
 */
package com.mireto.realtimekit.internal.callstats.tests

internal class CallTestHandleClosure8(
    private val onOpenCallback: (() -> Unit)?,
) : suspend (Unit) -> Unit {
    override suspend fun invoke(unit: Unit) {
        onOpenCallback?.invoke()
    }
}
