/*
 * Records call-stats events: each entry is stamped with its time, appended to an in-memory store
 * and reported to the observer through a callback chosen by the entry's type. When the entry's
 * event is in the major category, the store is flushed and the chunk is handed to the data sink on
 * a coroutine launched in the supplied scope, so the caller does not wait for the send. The store
 * is the only state shared between calls, and other events stay there until a major event triggers
 * a flush.
 */
package com.mireto.realtimekit.internal.callstats.events

import com.mireto.realtimekit.internal.callstats.datasinks.DataSink
import com.mireto.realtimekit.internal.callstats.events.EventEntry.*
import com.mireto.realtimekit.internal.callstats.observers.CallStatsObserver
import com.mireto.realtimekit.internal.callstats.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.datetime.Instant

internal class EventHandler(
    private val dataSink: DataSink,
    private val observer: CallStatsObserver,
    internal val logger: Logger,
    private val scope: CoroutineScope,
) {
    /**
     * Shared by every callEvent call and holds entries between flushes.
     */
    private val eventStore = EventStore() // Immutable reference
    /**
     * The entry is changed in place because its timestamp is overwritten, then it is stored,
     * reported and possibly sent.
     */
    fun callEvent(
        entry: EventEntry,
        timestamp: Instant,
    ) {
        // Stamped before storing and before the callback, so the store, the observer and any
        // flushed chunk all see this time.
        entry.timestamp = timestamp
        eventStore.add(entry)
        triggerCallback(entry)

        // An event with no category in eventCategoryMap yields null, which never equals
        // MAJOR_EVENT, so the entry just remains in the store.
        val category = eventCategoryMap[entry.event]
        if (category == EventCategory.MAJOR_EVENT) {
            // sendEvent
            val chunk = eventStore.flush()
            // The closure captures the chunk, so sending can finish after callEvent has returned.
            scope.launch {
                try {
                    dataSink.sendChunk(chunk)
                } catch (e: Exception) {
                    logger.error("Failed to send chunk, error", e)
                }
            }
        }
    }
    /**
     * Picks the observer method that matches the entry's runtime type and passes only its
     * metaData. The timestamp set in callEvent is not passed on.
     */
    private fun triggerCallback(entry: EventEntry) {
        when (entry) {
            is AudioOffEntry -> {
                observer.onAudioOffEntry(entry.metaData)
            }
            is AudioOnEntry -> {
                observer.onAudioOnEntry(entry.metaData)
            }
            is AudioPlaybackFailureEntry -> {
                observer.onAudioPlaybackFailureEntry(entry.metaData)
            }
            is AudioTrackFailureEntry -> {
                observer.onAudioTrackFailureEntry(entry.metaData)
            }
            is CallJoinEntry -> {
                observer.onCallJoinEntry(entry.metaData)
            }
            is DisconnectEntry -> {
                observer.onDisconnectEntry(entry.metaData)
            }
            is DominantSpeakerEntry -> {
                observer.onDominantSpeakerEntry(entry.metaData)
            }
            is LegacySwitchEntry -> {
                observer.onLegacySwitchEntry(entry.metaData)
            }
            is MediaPermissionEntry -> {
                observer.onMediaPermissionEntry(entry.metaData)
            }
            is NetworkQualityTestBeginEntry -> {
                observer.onNetworkQualityTestBeginEntry(entry.metaData)
            }
            is NetworkQualityTestEndEntry -> {
                observer.onNetworkQualityTestEndEntry(entry.metaData)
            }

            is ParticipantRoleToggleEntry -> {
                observer.onParticipantRoleToggleEntry(entry.metaData)
            }
            is PingStatsEntry -> {
                observer.onPingStatsEntry(entry.metaData)
            }
            is PreCallTestBeginEntry -> {
                observer.onPreCallTestBeginEntry(entry.metaData)
            }
            is PreCallTestCompleteEntry -> {
                observer.onPreCallTestCompleteEntry(entry.metaData)
            }
            is ReconnectAttemptEntry -> {
                observer.onReconnectAttemptEntry(entry.metaData)
            }

            is ScreenShareRequestedEntry -> {
                observer.onScreenShareRequestedEntry(entry.metaData)
            }
            is ScreenShareStartedEntry -> {
                observer.onScreenShareStartedEntry(entry.metaData)
            }
            is ScreenShareStoppedEntry -> {
                observer.onScreenShareStoppedEntry(entry.metaData)
            }
            is TransportConnectedEntry -> {
                observer.onTransportConnectedEntry(entry.metaData)
            }
            is VideoOffEntry -> {
                observer.onVideoOffEntry(entry.metaData)
            }
            is VideoOnEntry -> {
                observer.onVideoOnEntry(entry.metaData)
            }
            is VideoPlaybackFailureEntry -> {
                observer.onVideoPlaybackFailureEntry(entry.metaData)
            }
            is VideoTrackFailureEntry -> {
                observer.onVideoTrackFailureEntry(entry.metaData)
            }
            is WebSocketConnectedEntry -> {
                observer.onWebSocketConnectedEntry(entry.metaData)
            }
        }
    }
}
