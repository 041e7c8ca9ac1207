/*
 * Holds the connection status of the consuming and producing transports as one immutable pair.
 * Each side records a TransportState and whether it reconnected. A change is expressed by building
 * a new instance, since no field is mutable.
 */
package com.mireto.realtimekit.meta

class MediaConnectionState (
    val consuming: TransportConnectionState,
    val producing: TransportConnectionState,
) {
    class TransportConnectionState(
        val state: TransportState = TransportState.NEW,
        val reconnected: Boolean = false,
    ) {
        override fun toString(): String {
            return "TransportConnectionState(state=$state, reconnected=$reconnected)"
        }


    }

    companion object {
        /**
         * Both sides start at NEW with reconnected set to false, taken from the constructor
         * defaults.
         */
        fun createDefault() : MediaConnectionState {
            val consumingConnectionState = TransportConnectionState()
            val producingConnectionState = TransportConnectionState()
            return MediaConnectionState(
                consuming = consumingConnectionState,
                producing = producingConnectionState,
            )
        }
    }

    override fun toString(): String {
        return "MediaConnectionState(consuming=$consuming, producing=$producing)"
    }


}
