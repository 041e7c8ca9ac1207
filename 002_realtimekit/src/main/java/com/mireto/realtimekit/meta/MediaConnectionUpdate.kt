/*
 * Carries one transport's new state and reconnect flag as a single immutable update value.
 */
package com.mireto.realtimekit.meta

class MediaConnectionUpdate(
    val transport: TransportType,
    val state: TransportState,
    val reconnected: Boolean,
) {
    override fun toString(): String {
        return "MediaConnectionUpdate(transport=$transport, state=$state, reconnected=$reconnected)"
    }
}
