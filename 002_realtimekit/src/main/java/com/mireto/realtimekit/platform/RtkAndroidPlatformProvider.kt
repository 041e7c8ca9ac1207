/*
 * Builds the Android platform helpers once and hands them out: init stores the controller
 * container and creates the media, video, platform and permission helpers, and each getter returns
 * that same instance, while createWebView makes a new web view on every call. Call init before any
 * getter, since the lateinit fields throw until assigned.
 */
package com.mireto.realtimekit.platform

import android.app.Activity
import com.mireto.realtimekit.controllers.IControllerContainer
import com.mireto.realtimekit.media.VideoScaleType
import realtimekit.org.webrtc.EglBase
import realtimekit.org.webrtc.VideoProcessor

class RtkAndroidPlatformProvider(
    private val activity: Activity,
    override val videoScaleType: VideoScaleType,
    override val eglBase: EglBase,
    override val videoProcessor: VideoProcessor? = null,
) : IRtkPlatformUtilsProvider {
  private lateinit var _controllerContainer: IControllerContainer
  private lateinit var platformUtils: RtkAndroidPlatform
  private lateinit var mediaUtils: RtkAndroidMedia
  private lateinit var videoUtils: RtkAndroidVideoUtils
  private lateinit var platformPermissionsUtils: RtkAndroidPlatformPermissions

  override fun init(controllerContainer: IControllerContainer) {
    _controllerContainer = controllerContainer
    // Media and video helpers get this provider instead of the activity, and the video helper
    // reads the container and scale type back through it.
    mediaUtils = RtkAndroidMedia(this)
    videoUtils = RtkAndroidVideoUtils(this)
    platformUtils = RtkAndroidPlatform(activity)
    platformPermissionsUtils = RtkAndroidPlatformPermissions(activity)
  }

  override fun getPlatformUtils(): IRtkPlatformUtils {
    return platformUtils
  }

  override fun getMediaUtils(): IRtkMediaUtils {
    return mediaUtils
  }

  override fun getControllerContainer(): IControllerContainer {
    return _controllerContainer
  }

  override fun createWebView(): IRtkWebView {
    return RtkAndroidWebView(this)
  }

  override fun getVideoUtils(): IRtkVideoUtils {
    return videoUtils
  }

  override fun getPermissionUtils(): IRtkPlatformPermissionUtils {
    return platformPermissionsUtils
  }
}
