/*
 * Classifies float sample arrays as speech, with separate create and close steps.
 */
package com.mireto.realtimekit.media.sfu.audio.activity

interface VoiceActivityDetector {
    fun create()

    fun isSpeech(samples: FloatArray): Boolean

    fun close()
}
