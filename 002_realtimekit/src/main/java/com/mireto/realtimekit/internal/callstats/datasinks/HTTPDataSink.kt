/*
 * Sends call-stats event chunks through the collector API service, wrapping each in a packet that
 * carries the peer ID from the most recent authenticate call.
 */
package com.mireto.realtimekit.internal.callstats.datasinks

import com.mireto.realtimekit.internal.callstats.api.CollectorApiService
import com.mireto.realtimekit.internal.callstats.events.EventChunk
import com.mireto.realtimekit.internal.callstats.models.AuthPayload
import com.mireto.realtimekit.internal.callstats.models.Environment
import com.mireto.realtimekit.internal.callstats.models.SQSPacketStructure

internal class HTTPDataSink(
    environment: Environment,
) : DataSink {
    private val api = CollectorApiService(environment)
    /**
     * Set by authenticate and replaced on each later call; if sendChunk runs before any
     * authenticate, reading it throws UninitializedPropertyAccessException.
     */
    private lateinit var authInfo: AuthPayload

    override fun authenticate(data: AuthPayload) {
        authInfo = data
    }

    override suspend fun sendChunk(chunk: EventChunk) {
        val packet = SQSPacketStructure(chunk, authInfo.peerId)
        api.sendCallStats(packet)
    }
}
