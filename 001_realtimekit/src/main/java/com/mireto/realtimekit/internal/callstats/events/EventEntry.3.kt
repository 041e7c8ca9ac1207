package com.mireto.realtimekit.internal.callstats.events

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
sealed class EventEntry {
  abstract val event: Event
  /**
   * The timestamp is mutable, so it can be reassigned after the entry is built.
   */
  abstract var timestamp: Instant
  abstract val metaData: EventData

  @Serializable
  class CallJoinEntry(
    override var timestamp: Instant,
    override val metaData: EventData.CallJoinData,
  ) : EventEntry() {
    /**
     * The event is fixed in the class body rather than taken as a parameter, so each entry type
     * always reports the same event.
     */
    override val event: Event = Event.CALL_JOIN
  }

  @Serializable
  class AudioTrackFailureEntry(
    override var timestamp: Instant,
    override val metaData: EventData,
  ) : EventEntry() {
    override val event: Event = Event.AUDIO_TRACK_MUTED
  }
}
