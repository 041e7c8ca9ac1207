/*
 * Declares the platform services the shared code relies on. These are the host context and
 * activity, voice activity detection, audio samples per track, device and OS details, URL
 * encoding, file lookup and dispatch to the main thread.
 */
package com.mireto.realtimekit.platform

import com.mireto.realtimekit.media.sfu.audio.activity.AudioSamplesProvider
import com.mireto.realtimekit.media.sfu.audio.activity.VoiceActivityDetector
import com.shepeliev.webrtckmp.MediaStreamTrack

interface IRtkPlatformUtils {
    /**
     * Typed as Any so the interface needs no platform classes, which means callers must cast the
     * value.
     */
    val androidApplicationContext: Any
    val activity: Any
    val voiceActivityDetector: VoiceActivityDetector
    fun getAudioSamplesProvider(track: MediaStreamTrack): AudioSamplesProvider
    fun getUserDisplayableTime(time: Long): String
    fun listenForCrashes()

    val osName: String
    val osVersion: String
    val deviceInfo: String
    val deviceModel: String
    val deviceType: String
    val sdkType: String
    val batteryLevel: String
    fun getUrlEncodedString(stringToEncode: String): String
    fun getPlatformFile(uri: RtkUri): PlatformFile?

    fun runOnMainThread(runnable: () -> Unit)
    val logPrinter: (String) -> Unit
}
