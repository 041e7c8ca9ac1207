/*
 * Holds the Android objects the platform layer shares (activity, EGL context, video scale type,
 * optional video processor) and builds the helper objects exposed through the provider interface.
 * init must run before platformUtils, mediaUtils, videoUtils or permissionUtils is read. Until
 * then their lateinit fields are unset, and reading one throws
 * UninitializedPropertyAccessException. createWebView needs no init and returns a new web view on
 * each call.
 */
package com.mireto.realtimekit.platform

import android.app.Activity
import com.mireto.realtimekit.RtkMeetingParticipant
import com.mireto.realtimekit.media.VideoScaleType
import realtimekit.org.webrtc.EglBase
import realtimekit.org.webrtc.VideoProcessor

internal class RtkAndroidPlatformProvider internal constructor(
    private val activity: Activity,
    override val videoScaleType: VideoScaleType,
    override val eglBase: EglBase,
    override val videoProcessor: VideoProcessor? = null
) :
    IRtkPlatformUtilsProvider {
    private lateinit var selfParticipantProvider: () -> RtkMeetingParticipant
    private lateinit var switchCamera: (String) -> Unit
    private lateinit var _platformUtils: RtkAndroidPlatform
    private lateinit var _mediaUtils: RtkAndroidMedia
    private lateinit var _videoUtils: RtkAndroidVideoUtils
    private lateinit var platformPermissionsUtils: RtkAndroidPlatformPermissions

    override fun init(
        selfParticipantProvider: () -> RtkMeetingParticipant,
        switchCamera: (String) -> Unit
    ) {
        this.selfParticipantProvider = selfParticipantProvider
        this.switchCamera = switchCamera
        // The media and video helpers receive this provider itself, so they reach eglBase,
        // videoScaleType and platformUtils through it.
        _mediaUtils = RtkAndroidMedia(this, switchCamera)
        _videoUtils = RtkAndroidVideoUtils(this, selfParticipantProvider)
        _platformUtils = RtkAndroidPlatform(activity)
        platformPermissionsUtils = RtkAndroidPlatformPermissions(activity)
    }

    /**
     * A second init replaces the helpers. References callers took earlier keep pointing at the old
     * ones.
     */
    override val platformUtils: IRtkPlatformUtils
        get() = _platformUtils

    override val mediaUtils: IRtkMediaUtils
        get() = _mediaUtils

    override fun createWebView(): IRtkWebView {
        return RtkAndroidWebView(this)
    }

    override val videoUtils: IRtkVideoUtils
        get() = _videoUtils

    override val permissionUtils: IRtkPlatformPermissionUtils
        get() = platformPermissionsUtils
}
