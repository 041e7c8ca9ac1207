/*
 * Adapts a suspending byte-message callback to a suspend function type and forwards each message
 * unchanged.
 */
package com.mireto.realtimekit.internal.callstats.tests

internal class CallTestHandleClosure7(
    private val onMessageCallback: suspend (ByteArray) -> Unit,
) : suspend (ByteArray) -> Unit {
    override suspend fun invoke(message: ByteArray) {
        onMessageCallback(message)
    }
}
