/*
 * Serializable wrapper for the ordered list of event entries sent together as one batch.
 */
package com.mireto.realtimekit.internal.callstats.events

import kotlinx.serialization.Serializable

@Serializable
internal class EventChunk(
    public val entries: MutableList<EventEntry>
) {
}
