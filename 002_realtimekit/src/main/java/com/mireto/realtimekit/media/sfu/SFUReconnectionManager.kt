package com.mireto.realtimekit.media.sfu

import com.mireto.realtimekit.observability.RtkLogger
import kotlinx.coroutines.CoroutineScope

/**
 * Brings back the producing side of an SFU client whose send transport failed: rebuilds the
 * transports that are not connected, then shares the mic again. onFail runs when the send
 * transport stays down.
 */
internal class SFUReconnectionManager(
    private val sfuClient: RtkSfuClient,
    serialScope: CoroutineScope,
    private val onFail: () -> Unit,
) {
    suspend fun reconnect() {
        try {
            // Fetches fresh ICE servers; a transport that is still connected is kept.
            sfuClient.setupTransports(null)
        } catch (e: Exception) {
            RtkLogger.error("SFUReconnectionManager: reconnect failed", e)
        }
        if (sfuClient._sendTransport?.isCurrentlyConnected() != true) {
            onFail()
            return
        }
        sfuClient.shareMic(sfuClient.getSelfTrack().first)
    }
}
