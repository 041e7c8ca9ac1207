package com.mireto.realtimekit.media.sfu.audio.activity

import com.mireto.realtimekit.observability.RtkLogger
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.sqrt

/**
 * Turns a frame's RMS energy into a 0 to 10 level. The scale comes from the lowest and highest log
 * energies seen over this instance's whole lifetime.
 */
internal class DefaultAudioEnergyCalculator : AudioEnergyCalculator {
    private var minEnergy = Double.MAX_VALUE
    private var maxEnergy = Double.MIN_VALUE
    private var backgroundEnergy: Double = 0.0
    private var calibrationFramesLeft = 30
    private val calibrationSamples = mutableListOf<Double>()
    private var isCalibrated = false

    override fun calculateEnergy(samples: FloatArray): Double {
        // An empty array makes this 0/0, which is NaN.
        val rmsEnergy = sqrt(samples.fold(0.0) { acc, s -> acc + s * s } / samples.size)

        // Calibrate background energy for the first calibrationFrames frames
        calibrateBackgroundEnergy(rmsEnergy)

        // Use logarithmic scale for energy to amplify differences

        val adjustedEnergy = if (isCalibrated) {
            // Once calibrated, the background level is subtracted first. The floor keeps log10
            // finite.
            max(rmsEnergy - backgroundEnergy, MIN_ENERGY)
        } else {
            rmsEnergy.coerceAtLeast(MIN_ENERGY)
        }
        // For example, an RMS of 0.001 gives -3.0.
        val logarithmicEnergy = log10(adjustedEnergy)

        // Update minEnergy and maxEnergy
        if (logarithmicEnergy < minEnergy) {
            minEnergy = logarithmicEnergy
        }
        if (logarithmicEnergy > maxEnergy) {
            maxEnergy = logarithmicEnergy
        }

        // Normalize energy to range 0 to 10
        val normalizedEnergy = if (maxEnergy == minEnergy) {
            // Also covers the first frame, where the lowest and highest values are the same.
            0.0 // Avoid division by zero
        } else {
            ((logarithmicEnergy - minEnergy) / (maxEnergy - minEnergy)) * 10

            // 0 - 10 consistent audio-level scale
        }

        return normalizedEnergy
    }

    /**
     * Calibration needs 30 in-range frames. Frames outside the range do not count toward them, so
     * it may never finish.
     */
    private fun calibrateBackgroundEnergy(rmsEnergy: Double) {
        if (!isCalibrated) {
            // Ignore invalid energy values or ones outside the defined thresholds
            if (rmsEnergy !in MIN_ENERGY..MAX_ENERGY) {
                return
            }

            calibrationSamples.add(rmsEnergy)
            calibrationFramesLeft--

            if (calibrationFramesLeft <= 0) {
                // Calculate average background noise from valid samples
                backgroundEnergy = calibrationSamples.average().coerceAtLeast(MIN_ENERGY)
                isCalibrated = true
                RtkLogger.debug("Calibrated Background Energy: $backgroundEnergy")
            }
        }
    }

    companion object {
        const val MIN_ENERGY = 0.00001
        const val MAX_ENERGY = 0.01
    }
}
