// Stand-in for the WebRTC voice activity detector (com.konovalov.vad.webrtc, not served here):
// a frame is speech when its energy (RMS) reaches the threshold set by the mode.
package com.konovalov.vad.webrtc

import com.konovalov.vad.webrtc.config.FrameSize
import com.konovalov.vad.webrtc.config.Mode
import com.konovalov.vad.webrtc.config.SampleRate
import kotlin.math.sqrt

class VadWebRTC(val sampleRate: SampleRate, val frameSize: FrameSize, val mode: Mode) {
    private var closed = false

    fun isSpeech(audioData: FloatArray): Boolean {
        check(!closed) { "VAD closed" }
        require(audioData.size == frameSize.value) { "frame of ${audioData.size} samples, expected ${frameSize.value}" }
        // This is a plain RMS threshold, unlike WebRTC's model-based detection.
        val rms = sqrt(audioData.sumOf { it.toDouble() * it } / audioData.size)
        return rms >= mode.threshold
    }

    fun close() {
        require(!closed) { "VAD already closed" }
        closed = true
    }
}
