package com.mireto.realtimekit.media

import realtimekit.org.webrtc.EglBase
import realtimekit.org.webrtc.VideoProcessor

/**
 * What the WebRTC layer is started with: the shared EGL context and the processor camera frames
 * go through. The latest init wins.
 */
internal object Webrtc {
    internal var eglBase: EglBase? = null
        private set
    internal var videoProcessor: VideoProcessor? = null
        private set

    /**
     * Null is allowed for both values, and a later call replaces both.
     */
    fun init(eglBase: EglBase?, processor: VideoProcessor?) {
        this.eglBase = eglBase
        videoProcessor = processor
    }
}
