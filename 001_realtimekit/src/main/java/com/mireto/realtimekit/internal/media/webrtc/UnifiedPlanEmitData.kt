/*
 * Wraps one UnifiedPlanEvents so that it travels as MediaEmitData.
 */
package com.mireto.realtimekit.internal.media.webrtc

class UnifiedPlanEmitData(event: UnifiedPlanEvents) : MediaEmitData(event)
