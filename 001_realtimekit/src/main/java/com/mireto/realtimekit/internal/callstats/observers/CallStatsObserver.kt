/*
 * Defines the callbacks through which call statistics events reach a listener. Each entry hook
 * takes one EventData, two hooks report a consumer's receiving status for video or audio, and one
 * reports an exception. Every method has an empty default body, so an implementer overrides only
 * the events it needs and the rest are ignored.
 */
package com.mireto.realtimekit.internal.callstats.observers

import com.mireto.realtimekit.internal.callstats.events.EventData

internal interface CallStatsObserver {
  fun onDisconnectEntry(data: EventData) {}

  fun onVideoOnEntry(data: EventData) {}

  fun onVideoOffEntry(data: EventData) {}

  fun onWebSocketConnectedEntry(data: EventData) {}

  fun onAudioOnEntry(data: EventData) {}

  fun onAudioOffEntry(data: EventData) {}

  fun onScreenShareStartedEntry(data: EventData) {}

  fun onScreenShareStoppedEntry(data: EventData) {}

  fun onLegacySwitchEntry(data: EventData) {}

  fun onDominantSpeakerEntry(data: EventData) {}

  fun onVideoTrackFailureEntry(data: EventData) {}

  fun onAudioTrackFailureEntry(data: EventData) {}

  fun onVideoPlaybackFailureEntry(data: EventData) {}

  fun onAudioPlaybackFailureEntry(data: EventData) {}

  fun onMediaPermissionEntry(data: EventData) {}

  fun onTransportConnectedEntry(data: EventData) {}

  fun onPingStatsEntry(data: EventData) {}

  fun onReconnectAttemptEntry(data: EventData) {}

  fun onCallJoinEntry(data: EventData) {}

  fun onPreCallTestBeginEntry(data: EventData) {}

  fun onPreCallTestCompleteEntry(data: EventData) {}

  fun onScreenShareRequestedEntry(data: EventData) {}

  fun onParticipantRoleToggleEntry(data: EventData) {}

  fun onNetworkQualityTestBeginEntry(data: EventData) {}

  fun onNetworkQualityTestEndEntry(data: EventData) {}

  /**
   * The id is typed Any, so an implementer must check its runtime type before using it.
   */
  fun onReceivingConsumerVideoStatus(
    status: String,
    id: Any,
  ) {}

  fun onReceivingConsumerAudioStatus(
    status: String,
    id: Any,
  ) {}

  /**
   * Unlike the other hooks, this one receives an Exception rather than EventData, and the default
   * body drops it.
   */
  fun onError(ex: Exception) {}
}
