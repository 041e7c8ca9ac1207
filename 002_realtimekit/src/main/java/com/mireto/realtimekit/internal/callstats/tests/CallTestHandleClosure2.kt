/*
 * Wraps an optional data-channel callback as a suspend function, and when the callback is null
 * each call does nothing.
 */
package com.mireto.realtimekit.internal.callstats.tests

import com.shepeliev.webrtckmp.DataChannel

internal class CallTestHandleClosure2(
    private val onDataChannelCallback: ((dataChannel: DataChannel) -> Unit)?,
) : suspend (DataChannel) -> Unit {
    override suspend fun invoke(dataChannel: DataChannel) {
        onDataChannelCallback?.invoke(dataChannel)
    }
}
