/*
 * Bundles the platform utility objects with a web view factory, optional EGL and video processor
 * objects, and a scale type. init receives a function that returns the self participant and a
 * camera switch callback that takes a string id.
 */
package com.mireto.realtimekit.platform

import com.mireto.realtimekit.RtkMeetingParticipant
import com.mireto.realtimekit.media.VideoScaleType
import realtimekit.org.webrtc.EglBase
import realtimekit.org.webrtc.VideoProcessor

interface IRtkPlatformUtilsProvider {

    fun init(
        selfParticipantProvider: () -> RtkMeetingParticipant,
        switchCamera: (String) -> Unit,
    )

    val platformUtils: IRtkPlatformUtils
    val mediaUtils: IRtkMediaUtils
    val videoUtils: IRtkVideoUtils
    val permissionUtils: IRtkPlatformPermissionUtils

    fun createWebView(): IRtkWebView

    /**
     * Both may be null; RtkAndroidMedia hands them to its media base class unchanged.
     */
    val eglBase: EglBase?
    val videoProcessor: VideoProcessor?

    val videoScaleType: VideoScaleType
}
