/*
 * Video processor that applies frame adaptation itself and, unless allowDropping is set, never
 * drops frames.
 */
package com.mireto.realtimekit.media.processors

import realtimekit.org.webrtc.VideoFrame
import realtimekit.org.webrtc.VideoProcessor

abstract class NoDropVideoProcessor : VideoProcessor {

  var allowDropping = false

  override fun onFrameCaptured(
      frame: VideoFrame,
      parameters: VideoProcessor.FrameAdaptationParameters
  ) {
    if (allowDropping) {
      super.onFrameCaptured(frame, parameters)
    } else {
      val adaptedFrame =
          VideoProcessor.applyFrameAdaptationParameters(frame, parameters)

      if (adaptedFrame != null) {
        onFrameCaptured(adaptedFrame)
        // The adapted frame is created here, so it is released once the subclass has handled it.
        adaptedFrame.release()
      } else {
        // Null means adaptation asked for a drop, so the original frame is forwarded unadapted.
        onFrameCaptured(frame)
      }
    }
  }
}
