/*
 * Functional interface: computes one energy value from float samples.
 */
package com.mireto.realtimekit.media.sfu.audio.activity

fun interface AudioEnergyCalculator {
  fun calculateEnergy(samples: FloatArray): Double
}
