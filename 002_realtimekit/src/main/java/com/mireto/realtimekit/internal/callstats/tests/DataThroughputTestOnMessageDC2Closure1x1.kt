/*
 * Coroutine body that decodes a received byte message as UTF-8 text and passes it to
 * DataThroughputTest.onMessageReceived.
 */
package com.mireto.realtimekit.internal.callstats.tests

import kotlinx.coroutines.CoroutineScope

internal class DataThroughputTestOnMessageDC2Closure1x1(
    private val test: DataThroughputTest,
    private val data: ByteArray,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        test.onMessageReceived(data.decodeToString())
    }
}
