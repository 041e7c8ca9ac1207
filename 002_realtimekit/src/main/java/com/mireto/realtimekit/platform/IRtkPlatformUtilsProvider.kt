/*
 * Declares one access point for platform helpers. After init receives the controller container, it
 * hands out platform, media, video and permission utilities, creates web views, and supplies the
 * scale type and an optional processor and EGL context.
 */
package com.mireto.realtimekit.platform

import com.mireto.realtimekit.controllers.IControllerContainer
import com.mireto.realtimekit.media.VideoScaleType
import realtimekit.org.webrtc.EglBase
import realtimekit.org.webrtc.VideoProcessor

interface IRtkPlatformUtilsProvider {
    fun init(controllerContainer: IControllerContainer)
    fun getPlatformUtils(): IRtkPlatformUtils
    fun getMediaUtils(): IRtkMediaUtils
    fun getControllerContainer(): IControllerContainer
    fun createWebView(): IRtkWebView
    fun getVideoUtils(): IRtkVideoUtils
    fun getPermissionUtils(): IRtkPlatformPermissionUtils
    fun getVideoScaleType(): VideoScaleType
    fun getVideoProcessor(): VideoProcessor?
    fun getEglBase(): EglBase?
}
