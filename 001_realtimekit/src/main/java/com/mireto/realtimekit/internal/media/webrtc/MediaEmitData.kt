/*
 * Base for emitted media data, keeping the wrapped MediaEvents module-internal.
 */
package com.mireto.realtimekit.internal.media.webrtc

abstract class MediaEmitData(internal val event: MediaEvents)
