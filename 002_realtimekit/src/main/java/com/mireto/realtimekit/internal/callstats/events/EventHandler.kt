/*
 * Records call events by stamping each entry, buffering it in an EventStore and passing it to the
 * observer. When an entry's event maps to EventCategory.MAJOR_EVENT, everything buffered so far,
 * that entry included, is flushed as one chunk. That chunk goes to the data sink in a coroutine,
 * so callEvent returns before the send finishes. Entries whose event maps to another category, or
 * to none, stay buffered until a later major event.
 */
package com.mireto.realtimekit.internal.callstats.events

import com.mireto.realtimekit.internal.callstats.datasinks.DataSink
import com.mireto.realtimekit.internal.callstats.observers.CallStatsObserver
import com.mireto.realtimekit.internal.callstats.utils.Logger
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.datetime.Instant

internal class EventHandler(
    private val dataSink: DataSink,
    private val observer: CallStatsObserver,
    internal val logger: Logger
) {
    /**
     * Buffer of entries not yet sent; only callEvent writes to it.
     */
    private val eventStore = EventStore()

    public fun callEvent(entry: EventEntry, timestamp: Instant) {
        // Stamped before storing and notifying, so the buffered entry and the observer both see
        // the timestamp.
        entry.timestamp = timestamp

        eventStore.add(entry)
        triggerCallback(entry)

        // A lookup that finds no category yields null and falls to the no-op branch, leaving the
        // entry buffered.
        when(eventCategoryMap.get(entry.event)){
            EventCategory.MAJOR_EVENT ->  {
                // Flushed on the calling thread before launching, so entries added after this
                // point go into a new chunk and not the one being sent.
                val chunk = eventStore.flush()
                // The send is fire-and-forget: a failure is logged and not retried, and the
                // flushed chunk is not put back into the store.
                GlobalScope.launch {
                    try {
                        dataSink.sendChunk(chunk)
                    } catch (e: Exception) {
                        logger.error("Failed to send chunk, error",e)
                    }
                }
            }
            else -> {/*no-op*/}
        }
    }

    /**
     * Passes the entry's metaData to the observer method that matches the entry's concrete
     * subtype.
     */
    private fun triggerCallback(entry: EventEntry) {
        when (entry) {
            is EventEntry.AudioOffEntry -> observer.onAudioOffEntry(entry.metaData)
            is EventEntry.AudioOnEntry -> observer.onAudioOnEntry(entry.metaData)
            is EventEntry.AudioPlaybackFailureEntry -> observer.onAudioPlaybackFailureEntry(entry.metaData)
            is EventEntry.AudioTrackFailureEntry -> observer.onAudioTrackFailureEntry(entry.metaData)
            is EventEntry.CallJoinBeginEntry -> observer.onCallJoinBeginEntry(entry.metaData)
            is EventEntry.DisconnectEntry -> observer.onDisconnectEntry(entry.metaData)
            is EventEntry.DominantSpeakerEntry -> observer.onDominantSpeakerEntry(entry.metaData)
            is EventEntry.LegacySwitchEntry -> observer.onLegacySwitchEntry(entry.metaData)
            is EventEntry.MediaPermissionEntry -> observer.onMediaPermissionEntry(entry.metaData)
            is EventEntry.NetworkQualityTestBeginEntry -> observer.onNetworkQualityTestBeginEntry(entry.metaData)
            is EventEntry.NetworkQualityTestEndEntry -> observer.onNetworkQualityTestEndEntry(entry.metaData)
            is EventEntry.ParticipantRoleToggleEntry -> observer.onParticipantRoleToggleEntry(entry.metaData)
            is EventEntry.PingStatsEntry -> observer.onPingStatsEntry(entry.metaData)
            is EventEntry.PreCallTestBeginEntry -> observer.onPreCallTestBeginEntry(entry.metaData)
            is EventEntry.PreCallTestCompleteEntry -> observer.onPreCallTestCompleteEntry(entry.metaData)
            is EventEntry.ReconnectAttemptEntry -> observer.onReconnectAttemptEntry(entry.metaData)
            is EventEntry.ScreenShareRequestedEntry -> observer.onScreenShareRequestedEntry(entry.metaData)
            is EventEntry.ScreenShareStartedEntry -> observer.onScreenShareStartedEntry(entry.metaData)
            is EventEntry.ScreenShareStoppedEntry -> observer.onScreenShareStoppedEntry(entry.metaData)
            is EventEntry.TransportConnectedEntry -> observer.onTransportConnectedEntry(entry.metaData)
            is EventEntry.VideoOffEntry -> observer.onVideoOffEntry(entry.metaData)
            is EventEntry.VideoOnEntry -> observer.onVideoOnEntry(entry.metaData)
            is EventEntry.VideoPlaybackFailureEntry -> observer.onVideoPlaybackFailureEntry(entry.metaData)
            is EventEntry.VideoTrackFailureEntry -> observer.onVideoTrackFailureEntry(entry.metaData)
            is EventEntry.WebSocketConnectedEntry -> observer.onWebSocketConnectedEntry(entry.metaData)
        }
    }
}
