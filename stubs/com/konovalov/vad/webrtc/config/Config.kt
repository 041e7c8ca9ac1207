// Stand-in for the voice activity detector's settings (com.konovalov.vad.webrtc.config, not served
// here): sample rate, frame size and how aggressively non-speech is rejected.
package com.konovalov.vad.webrtc.config

/**
 * Only 48 kHz is offered here; the library also has 8, 16 and 32 kHz.
 */
enum class SampleRate(val value: Int) { SAMPLE_RATE_48K(48000) }

enum class FrameSize(val value: Int) { FRAME_SIZE_480(480) }

/** Higher modes ask for a louder frame (RMS of samples in [-1, 1]) before it counts as speech. */
enum class Mode(internal val threshold: Double) { NORMAL(0.01), LOW_BITRATE(0.02), AGGRESSIVE(0.03), VERY_AGGRESSIVE(0.05) }
