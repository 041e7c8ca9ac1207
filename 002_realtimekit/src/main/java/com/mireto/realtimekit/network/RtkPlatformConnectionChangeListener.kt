/*
 * Watches WebRTC's shared NetworkMonitor and calls the given callback whenever the connection type
 * becomes none. The constructor registers a DisconnectObserver at once and keeps it in listener,
 * and dispose unregisters it. If registration throws, the error is only logged, and listener still
 * holds the observer because it is set before addObserver.
 */
package com.mireto.realtimekit.network

import com.mireto.realtimekit.observability.RtkLogger
import realtimekit.org.webrtc.NetworkChangeDetector
import realtimekit.org.webrtc.NetworkMonitor

internal class RtkPlatformConnectionChangeListener(
    disconnectCallback: () -> Unit
) {
    private val networkMonitor: NetworkMonitor =
        NetworkMonitor.getInstance()

    private var listener: DisconnectObserver? = null

    init {
        try {
            val observer = DisconnectObserver(disconnectCallback = disconnectCallback)
            listener = observer
            networkMonitor.addObserver(observer)
        } catch (e: Exception) {
            RtkLogger.error("Failed to set up connection change listener", e)
        }
    }

    fun dispose() {
        listener?.let {  observer ->
            try {
                // Unregister the observer to stop receiving network change callbacks
                networkMonitor.removeObserver(observer)
                // The field is cleared only after removal succeeds. A second dispose is then a
                // no-op, while a failed removal keeps the observer for a later retry.
                listener = null
            } catch (e: Exception) {
                RtkLogger.error("Failed to unregister connection change listener", e)
            }
        }
    }

    private class DisconnectObserver(
        private val disconnectCallback: () -> Unit
    ) : NetworkMonitor.NetworkObserver {
        override fun onConnectionTypeChanged(connectionType: NetworkChangeDetector.ConnectionType?) {
            when (connectionType) {
                NetworkChangeDetector.ConnectionType.CONNECTION_NONE -> {
                    RtkLogger.info("PlatformConnectionChangeListener::disconnection::")
                    disconnectCallback()
                }
                else -> Unit
            }
        }
    }
}
