package com.mireto.realtimekit.internal.media.webrtc.device

import com.mireto.realtimekit.internal.media.HandlerInterface

/**
 * Options for creating a MediaDevice.
 *
 * @param handlerName Name of the handler being used (e.g., "UnifiedPlan").
 * Defaults to "UnifiedPlan".
 *
 * @param factory Factory for creating device handler instances.
 */
data class DeviceOptions(
    val handlerName: String = "UnifiedPlan",
    val factory: () -> HandlerInterface
)
