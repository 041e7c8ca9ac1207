package com.mireto.realtimekit

import android.app.Activity

import com.mireto.realtimekit.media.VideoScaleType
import com.mireto.realtimekit.platform.RtkAndroidPlatformProvider

import realtimekit.org.webrtc.EglBase
import realtimekit.org.webrtc.VideoProcessor

/**
 * Builder for creating [RealtimeKitClient] instances.
 * Configures video processing options, scale type, and EGL context.
 */
object RealtimeKitMeetingBuilder {
    /**
     * This is an object, so settings persist across build calls and are shared by every caller
     * until changed.
     */
    private var videoScaleType = VideoScaleType.SCALE_ASPECT_FIT
    private var eglBase: EglBase?=null
    private var videoProcessor: VideoProcessor?=null

    /** Set how video is scaled. */
    fun setVideoScaleType(videoScaleType: VideoScaleType): RealtimeKitMeetingBuilder {
        this.videoScaleType = videoScaleType
        return this
    }

    /** Set a custom [VideoProcessor] and optional EGL context. */
    fun setVideoProcessor(eglBase: EglBase? = null, processor: VideoProcessor): RealtimeKitMeetingBuilder {
        // Passing a null eglBase clears any context set earlier.
        this.eglBase = eglBase
        this.videoProcessor = processor
        return this
    }

    /** Build a configured [RealtimeKitClient] for the given activity. */
    fun build(activity: Activity): RealtimeKitClient {
        // Without a supplied EGL context, each build creates a new one.
        val provider = RtkAndroidPlatformProvider(
            activity,
            videoScaleType,
            eglBase ?: EglBase.create(),
            videoProcessor
        )
        return RealtimeKitClient(provider)
    }
}
