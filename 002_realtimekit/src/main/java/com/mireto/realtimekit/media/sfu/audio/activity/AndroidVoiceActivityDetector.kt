/*
 * Wraps a WebRTC voice activity detector: create must run before isSpeech gives real results, and
 * close frees it afterwards.
 */
package com.mireto.realtimekit.media.sfu.audio.activity

import com.mireto.realtimekit.observability.RtkLogger
import com.konovalov.vad.webrtc.VadWebRTC
import com.konovalov.vad.webrtc.config.FrameSize
import com.konovalov.vad.webrtc.config.Mode
import com.konovalov.vad.webrtc.config.SampleRate

class AndroidVoiceActivityDetector : VoiceActivityDetector {
  private var vad: VadWebRTC? = null

  override fun create() {
    // At 48 kHz, a 480-sample frame covers 10 ms of audio.
    vad = VadWebRTC(
      sampleRate = SampleRate.SAMPLE_RATE_48K,
      frameSize = FrameSize.FRAME_SIZE_480,
      mode = Mode.VERY_AGGRESSIVE,
    )
  }

  override fun isSpeech(samples: FloatArray): Boolean {
    // Before create is called, this returns false rather than failing.
    val isSpeech = vad?.isSpeech(samples) ?: false

    return isSpeech
  }

  override fun close() {
    try {
      vad?.close()
    } catch (e: IllegalArgumentException) {
      // Having this exception means that the VAD is already closed.
      RtkLogger.debug("Failed to close AndroidVoiceActivityDetector: already closed")
    }
  }
}
