/*
 * Forwards call stats event chunks to the API client, wrapping each one with the peer id from the
 * most recent authentication payload.
 */
package com.mireto.realtimekit.internal.callstats.datasinks

import com.mireto.realtimekit.internal.callstats.events.EventChunk
import com.mireto.realtimekit.internal.callstats.models.AuthPayload
import com.mireto.realtimekit.internal.callstats.models.SQSPacketStructure
import com.mireto.realtimekit.network.IApiClient
import com.mireto.realtimekit.observability.RtkLogger

/**
 * [DataSink] that sends [EventChunk]s through the [IApiClient].
 *
 * Authentication info is supplied via [authenticate]; chunks sent
 * before that are skipped.
 */
internal class HTTPDataSink(
    private val apiClient: IApiClient,
) : DataSink {
    /**
     * A later authenticate call replaces this value, so chunks sent afterwards carry the new
     * peerId.
     */
    private var authInfo: AuthPayload? = null

    override fun authenticate(data: AuthPayload) {
        authInfo = data
    }

    override suspend fun sendChunk(chunk: EventChunk) {
        // Read into a local because a mutable property cannot be smart-cast, which also keeps the
        // null check and the peerId read on the same value.
        val auth = authInfo
        if (auth == null) {
            RtkLogger.warn("HTTPDataSink.sendChunk() called before authenticate() - skipping")
            return
        }
        val sqsPacket = SQSPacketStructure(
            chunk,
            auth.peerId,
        )
        apiClient.sendCallStats(sqsPacket)
    }
}
