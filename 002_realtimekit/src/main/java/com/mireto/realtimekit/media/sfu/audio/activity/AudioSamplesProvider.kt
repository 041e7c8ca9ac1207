/*
 * Declares a Flow of float sample arrays and a shared scale constant of 2^15.
 */
package com.mireto.realtimekit.media.sfu.audio.activity

import kotlinx.coroutines.flow.Flow

interface AudioSamplesProvider {
    val samples: Flow<FloatArray>

    companion object {
        const val NORMALIZATION_FACTOR = 32768.0f
    }
}
