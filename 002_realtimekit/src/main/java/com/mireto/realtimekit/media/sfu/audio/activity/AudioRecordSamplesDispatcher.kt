/*
 * Fans out each buffer of recorded audio samples from the WebRTC audio device module to every
 * registered AudioTrackSink. Registration, removal and dispatch all lock this object's monitor, so
 * the sink set never changes while a dispatch is running.
 */
package com.mireto.realtimekit.media.sfu.audio.activity

import android.media.AudioFormat
import android.os.SystemClock
import java.nio.ByteBuffer
import java.util.LinkedHashSet
import realtimekit.org.webrtc.AudioTrackSink
import realtimekit.org.webrtc.audio.JavaAudioDeviceModule.AudioSamples
import realtimekit.org.webrtc.audio.JavaAudioDeviceModule.SamplesReadyCallback

internal object AudioRecordSamplesDispatcher : SamplesReadyCallback {
    private val sinks: MutableSet<AudioTrackSink> = LinkedHashSet()

    @Synchronized
    fun registerSink(sink: AudioTrackSink) {
        sinks.add(sink)
    }

    @Synchronized
    fun unregisterSink(sink: AudioTrackSink) {
        sinks.remove(sink)
    }

    private fun getBytesPerSample(audioFormat: Int): Int {
        return when (audioFormat) {
            AudioFormat.ENCODING_PCM_8BIT -> 1
            AudioFormat.ENCODING_DEFAULT, AudioFormat.ENCODING_PCM_16BIT, AudioFormat.ENCODING_IEC61937 -> 2
            AudioFormat.ENCODING_PCM_FLOAT -> 4
            else -> throw IllegalArgumentException("Bad audio format $audioFormat")
        }
    }

    @Synchronized
    override fun onWebRtcAudioRecordSamplesReady(samples: AudioSamples) {
        // An unknown encoding throws here, before any sink is called.
        val bitsPerSample = getBytesPerSample(samples.audioFormat) * 8
        // This treats each callback as 10 ms of audio: for example, a sample rate of 48000 gives
        // 480 frames.
        val numFrames = samples.sampleRate / 100
        val timestamp = SystemClock.elapsedRealtime()

        sinks.forEach { sink ->
            val byteBuffer = ByteBuffer.wrap(samples.data)

            sink.onData(
                byteBuffer,
                bitsPerSample,
                samples.sampleRate,
                samples.channelCount,
                numFrames,
                timestamp,
            )
        }
    }
}
