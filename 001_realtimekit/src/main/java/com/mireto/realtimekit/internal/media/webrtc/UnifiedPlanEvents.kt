/*
 * Unified-plan connection events whose fields are public, unlike the SFU events, and where
 * NegotiationNeeded carries no data.
 */
package com.mireto.realtimekit.internal.media.webrtc

import com.shepeliev.webrtckmp.IceGatheringState

sealed class UnifiedPlanEvents : MediaEvents() {
    class DataChannelMessage(val map: Map<String, Any?>) : UnifiedPlanEvents()
    class ConnectionStateChange(val state: SfuConnectionState) : UnifiedPlanEvents()
    class IceGatheringStateChange(val state: IceGatheringState) : UnifiedPlanEvents()
    /**
     * The qualified name keeps the nested IceCandidate from shadowing the library type.
     */
    class IceCandidate(val candidate: com.shepeliev.webrtckmp.IceCandidate) : UnifiedPlanEvents()
    object NegotiationNeeded : UnifiedPlanEvents()
}
