package com.mireto.realtimekit.meta

/**
 * Represents the type of a transport, which is either for producing or consuming media.
 *
 * @property CONSUMING The transport is for receiving media from other peers.
 * @property PRODUCING The transport is for sending media to other peers.
 */
enum class TransportType {
    /**
     * Included with each state in every media connection update event.
     */
    CONSUMING,
    PRODUCING,
}
