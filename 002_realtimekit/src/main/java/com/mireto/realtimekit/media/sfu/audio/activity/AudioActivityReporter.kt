package com.mireto.realtimekit.media.sfu.audio.activity

import com.mireto.realtimekit.observability.RtkLogger
import com.mireto.realtimekit.socket.handlers.SFUSocketHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import media.AudioActivityRequest

internal class AudioActivityReporter(
  private val producerId: String,
  private val sfuSocketHandler: SFUSocketHandler,
  private val energyCalculator: AudioEnergyCalculator,
  private val samplesProvider: AudioSamplesProvider,
  private val vad: VoiceActivityDetector,
  private val reportIntervalMillis: Long = AUDIO_ACTIVITY_REPORT_INTERVAL,
  private val scope: CoroutineScope,
) {
  private var reportingJob: Job? = null
  private var lastEnergy = 0.0
  private var lastIsSpeech = false

  private var previousState = false

  /**
   * Calling start twice restarts reporting; the VAD is created again each time.
   */
  fun start() {
    // If we are already running, cancel the existing job to restart it
    reportingJob?.cancel()
    vad.create()
    reportingJob = scope.launch {
      samplesProvider.samples
        .onEach(::processAudioSamples)
        .launchIn(this)

      // Reports are sent on a fixed timer with the latest values, not once per frame.
      while (isActive) {
        delay(reportIntervalMillis)
        val energy = lastEnergy
        val isSilence = !lastIsSpeech
        try {
          report(producerId, energy, isSilence)
        } catch (e: Exception) {
          // Log the error and continue without cancelling the reporting job.
          RtkLogger.error("AudioActivityReporter: Failed to report audio activity", e)
        }
      }
    }
  }

  internal fun processAudioSamples(samples: FloatArray) {
    // Get new energy value
    val calculatedEnergy = energyCalculator.calculateEnergy(samples)

    val isSpeech = vad.isSpeech(samples)
    val currentState = isSpeech

    // Falling from speech to silence uses 0.9 so energy drops fast; speech uses 0.3, steady
    // silence 0.5.
    val smoothConstant = when {
      previousState != currentState && previousState -> {
        SMOOTH_CONSTANT_HIGH
      }
      currentState -> {
        SMOOTH_CONSTANT_LOW
      }
      else -> SMOOTH_CONSTANT_MEDIUM
    }

    // Apply smoothing
    val newEnergy = (lastEnergy * (1 - smoothConstant) + calculatedEnergy * smoothConstant).coerceAtLeast(0.00001)

    // Handle energy bottom threshold
    lastEnergy = if (newEnergy <= 0.00001) 0.0 else newEnergy

    lastIsSpeech = isSpeech

    previousState = isSpeech
  }

  fun stop() {
    // Stop and dereference the reporting job.
    reportingJob?.cancel()
    reportingJob = null

    // The VAD is closed after the job is cancelled, so no frame reaches it after it closes.
    vad.close()
  }

  private suspend fun report(producerId: String, energy: Double, isSilence: Boolean) {
    // Energy is truncated toward zero, so values below 1 are sent as 0.
    val req = AudioActivityRequest(producerId, energy.toInt(), isSilence)

    sfuSocketHandler.sendAudioActivity(req)
  }

  companion object {
    const val AUDIO_ACTIVITY_REPORT_INTERVAL = 400L

    /**
     * Smoothing constants for exponential moving average of audio energy.
     *
     * These values control how quickly the energy estimate responds to new samples.
     * Higher values mean the calculation relies more on new calculated energy,
     * lower values mean it relies more on previous smoothed energy.
     */
    const val SMOOTH_CONSTANT_HIGH = 0.9
    const val SMOOTH_CONSTANT_MEDIUM = 0.5
    const val SMOOTH_CONSTANT_LOW = 0.3
  }
}
