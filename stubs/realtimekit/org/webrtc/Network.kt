// Stand-in for the maker's WebRTC build's network monitor (realtimekit.org.webrtc): one monitor
// that keeps the observers told about connection type changes.
package realtimekit.org.webrtc

object NetworkChangeDetector {
    enum class ConnectionType { CONNECTION_NONE }
}

class NetworkMonitor private constructor() {
    interface NetworkObserver {
        fun onConnectionTypeChanged(connectionType: NetworkChangeDetector.ConnectionType?)
    }

    private val observers = LinkedHashSet<NetworkObserver>()

    @Synchronized
    fun addObserver(observer: NetworkObserver) {
        // Observers are never told of changes in this stub, unlike WebRTC's monitor.
        observers += observer
    }

    @Synchronized
    fun removeObserver(observer: NetworkObserver) {
        observers -= observer
    }

    companion object {
        private val instance = NetworkMonitor()

        @JvmStatic
        fun getInstance(): NetworkMonitor = instance
    }
}
