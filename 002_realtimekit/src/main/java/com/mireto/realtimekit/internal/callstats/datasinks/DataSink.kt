/*
 * Declares a destination for call-stats event chunks and auth data; sending suspends,
 * authenticating does not.
 */
package com.mireto.realtimekit.internal.callstats.datasinks

import com.mireto.realtimekit.internal.callstats.events.EventChunk
import com.mireto.realtimekit.internal.callstats.models.AuthPayload

internal interface DataSink {
    suspend fun sendChunk(chunk: EventChunk)
    fun authenticate(data: AuthPayload)
}
