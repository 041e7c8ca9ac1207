package com.mireto.realtimekit.media.processors

import realtimekit.org.webrtc.VideoFrame
import realtimekit.org.webrtc.VideoProcessor

/**
 * Forwards every captured frame, even when adaptation would drop it, unless allowDropping is set.
 */
abstract class NoDropVideoProcessor: VideoProcessor {

    var allowDropping = false

    // Replicates the WebRTC VideoProcessor.onFrameCaptured with the only difference that, when the adaptation
    // discards a frame, the original unadapted frame is still forwarded.
    override fun onFrameCaptured(frame: VideoFrame, parameters: VideoProcessor.FrameAdaptationParameters) {
        if(allowDropping) {
            super.onFrameCaptured(frame, parameters)
            return
        }

        // A null result means the adaptation parameters chose to drop this frame.
        val adaptedFrame: VideoFrame? = VideoProcessor.applyFrameAdaptationParameters(frame, parameters)
        if (adaptedFrame == null) {
            // The unadapted frame is forwarded as is and not released here; its caller keeps
            // ownership.
            onFrameCaptured(frame)
            return
        }

        onFrameCaptured(adaptedFrame)
        // The adapted frame was created here, so it is released once the single-frame handler
        // returns.
        adaptedFrame.release()
    }
}
