/*
 * Declares the callback interface for call-statistics events: permission, signalling, call join,
 * media producer and consumer, pre-call and network tests, disconnect, ping stats and a legacy
 * switch. Every member has an empty default body, so an implementer overrides only the events it
 * needs and the rest are ignored. Most callbacks take one EventData, while onInitialized, onError
 * and the two consumer status callbacks take their own arguments.
 */
package com.mireto.realtimekit.internal.callstats.observers

import com.mireto.realtimekit.internal.callstats.events.EventData
import com.mireto.realtimekit.network.models.IpDetailsResponsePayload

interface CallStatsObserver {
    /**
     * ipDetails is nullable, so an override must handle initialization without IP details.
     */
    fun onInitialized(ipDetails: IpDetailsResponsePayload?) {}

    fun onError(ex: Exception) {}

    /* PERMISSION EVENTS */

    fun onMediaPermissionEntry(data: EventData) {}

    /* SIGNALLING SERVER EVENTS */

    fun onTransportConnectedEntry(data: EventData) {}

    fun onWebSocketConnectedEntry(data: EventData) {}

    fun onReconnectAttemptEntry(data: EventData) {}

    /* CALL EVENTS */

    fun onCallJoinBeginEntry(data: EventData) {}

    /* PRODUCERS/CONSUMER EVENTS */

    fun onAudioOnEntry(data: EventData) {}

    fun onAudioOffEntry(data: EventData) {}

    fun onVideoOnEntry(data: EventData) {}

    fun onVideoOffEntry(data: EventData) {}

    fun onParticipantRoleToggleEntry(data: EventData) {}

    fun onScreenShareStartedEntry(data: EventData) {}

    fun onScreenShareStoppedEntry(data: EventData) {}

    fun onScreenShareRequestedEntry(data: EventData) {}

    fun onDominantSpeakerEntry(data: EventData) {}

    fun onVideoPlaybackFailureEntry(data: EventData) {}

    fun onVideoTrackFailureEntry(data: EventData) {}

    fun onAudioPlaybackFailureEntry(data: EventData) {}

    fun onAudioTrackFailureEntry(data: EventData) {}

    /**
     * Consumer status arrives as a raw status string and an untyped id rather than EventData, so
     * an override must cast the id itself.
     */
    fun onReceivingConsumerAudioStatus(status: String, id: Any) {}

    fun onReceivingConsumerVideoStatus(status: String, id: Any) {}

    /* PING TEST EVENTS */

    fun onPreCallTestBeginEntry(data: EventData) {}

    fun onPreCallTestCompleteEntry(data: EventData) {}

    /* NETWORK QUALITY TEST EVENTS */

    fun onNetworkQualityTestBeginEntry(data: EventData) {}

    fun onNetworkQualityTestEndEntry(data: EventData) {}

    /* LEAVE EVENTS */

    fun onDisconnectEntry(data: EventData) {}

    /* PING STATS EVENTS */

    fun onPingStatsEntry(data: EventData) {}

    /* LEGACY SWITCH CLIENT EVENT */

    fun onLegacySwitchEntry(data: EventData) {}
}
