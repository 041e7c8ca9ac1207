/*
 * Exposes audio from the dispatcher as a cold flow of float arrays: each collection registers its
 * own sink, converts each buffer from 16-bit PCM, and unregisters the sink on cancellation.
 */
package com.mireto.realtimekit.media.sfu.audio.activity

import com.mireto.realtimekit.observability.RtkLogger
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.Flow
import realtimekit.org.webrtc.AudioTrackSink
import java.nio.ByteBuffer
import java.nio.ByteOrder

class AndroidAudioSamplesProvider : AudioSamplesProvider {

  private val samplesDispatcher by lazy(LazyThreadSafetyMode.NONE) {
    AudioRecordSamplesDispatcher
  }

  override val samples: Flow<FloatArray> get() = callbackFlow {
    val audioSink = AudioTrackSink { audioData, _, _, _, _, _ ->
      // Handle the audio data
      if (audioData == null) {
        RtkLogger.error("AudioEnergyCalculator: no audio data found")
        return@AudioTrackSink
      }
      val audioFloatArr = byteBufferToFloatArray(audioData)
      // trySend does not suspend, so when the channel buffer is full this array is dropped.
      trySend(audioFloatArr)
    }
    samplesDispatcher.registerSink(audioSink)

    awaitClose {
      samplesDispatcher.unregisterSink(audioSink)
    }
  }

  internal fun byteBufferToFloatArray(byteBuffer: ByteBuffer): FloatArray {
    val shortBuffer = byteBuffer.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()

    // Each little-endian signed short maps into [-1, 1): for example, 16384 becomes 0.5 and -32768
    // becomes -1.0.
    return FloatArray(shortBuffer.limit()) { index ->
      shortBuffer[index] / 32768f
    }
  }
}
