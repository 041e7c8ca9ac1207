/*
 * Wraps one SfuMediaEvents so that it travels as MediaEmitData.
 */
package com.mireto.realtimekit.internal.media.webrtc

class SfuEmitData(event: SfuMediaEvents) : MediaEmitData(event)
