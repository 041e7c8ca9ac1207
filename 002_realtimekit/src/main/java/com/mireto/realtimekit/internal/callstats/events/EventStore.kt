/*
 * Collects entries into a current chunk; flush returns that chunk, starts a fresh one and keeps
 * the flushed chunk in a list.
 */
package com.mireto.realtimekit.internal.callstats.events

internal class EventStore {
    private var currentChunk: EventChunk = EventChunk(mutableListOf())
    private var flushedChunks: MutableList<EventChunk> = mutableListOf()

    fun add(entry: EventEntry) {
        currentChunk.entries.add(entry)
    }

    fun flush(): EventChunk {
        val chunk = currentChunk
        currentChunk = EventChunk(mutableListOf())
        flushedChunks.add(chunk)
        return chunk
    }
}
