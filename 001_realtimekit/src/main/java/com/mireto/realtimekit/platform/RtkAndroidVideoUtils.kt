/*
 * Keeps one VideoView per cache key in two maps, one for camera video and one for screen share.
 * Every lookup goes through getOrCreateVideoView, which reuses or builds a view and then binds the
 * participant's current track. Views are released by launching release() on the main dispatcher,
 * so a map can be cleared before its views are actually released. Switching the cache on or off
 * releases and forgets every cached view.
 */
package com.mireto.realtimekit.platform

import android.content.Context
import com.mireto.realtimekit.RtkMeetingParticipant
import com.mireto.realtimekit.media.VideoScaleType
import com.mireto.realtimekit.observability.RtkLogger
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

internal class RtkAndroidVideoUtils(
    private val utilsProvider: IRtkPlatformUtilsProvider,
    private val selfParticipantProvider: () -> RtkMeetingParticipant
) :
    IRtkVideoUtils {
    /**
     * While false, each lookup builds a view that is not stored, so destroyView and destroyAll
     * never reach it.
     */
    private var useCache = true
    private val videoViews: HashMap<String, VideoView> = HashMap()
    private val screenShareViews: HashMap<String, VideoView> = HashMap()
    override fun getVideoView(participant: RtkMeetingParticipant): VideoView {
        return getOrCreateVideoView(participant.id, videoViews, participant, false)
    }

    /**
     * The "self" prefix keeps the preview apart from the participant's own entry in the same map.
     * For id "abc" the key is "selfabc". destroyView removes only "abc"; destroyAll clears both.
     */
    override val selfPreview: VideoView get() {
        val selfParticipant = selfParticipantProvider()
        return getOrCreateVideoView(
            "self" + selfParticipant.id,
            videoViews,
            selfParticipant,
            false
        )
    }

    override fun getScreenShareView(participant: RtkMeetingParticipant): VideoView {
        return getOrCreateVideoView(participant.id, screenShareViews, participant, true)
    }

    private fun getOrCreateVideoView(
        cacheKey: String,
        cache: HashMap<String, VideoView>,
        participant: RtkMeetingParticipant,
        isScreenShare: Boolean
    ): VideoView {
        val videoView =
            if (this@RtkAndroidVideoUtils.useCache && cache.containsKey(cacheKey)) {
                cache.getValue(cacheKey)
            } else {
                val existingView = cache[cacheKey]
                // The view is created from the provider's activity, so platformUtils must be set
                // up first.
                val view = VideoView(utilsProvider.platformUtils.activity as Context)
                val scaleType =
                    if (isScreenShare) VideoScaleType.SCALE_ASPECT_FIT else utilsProvider.videoScaleType
                view.activate(scaleType)
                if (this@RtkAndroidVideoUtils.useCache) {
                    cache[cacheKey] = view
                    if (existingView != null) {
                        destroyVideoView(existingView)
                    }
                }
                view
            }
        // With video disabled the camera view gets a null track, even on a cache hit. The
        // screen-share track is bound whatever videoEnabled says.
        val track = if (isScreenShare) participant._screenShareTrack else (if (participant.videoEnabled) participant._videoTrack else null)
        videoView.setTrack(track)
        return videoView
    }

    override fun destroyView(participant: RtkMeetingParticipant) {
        val videoView = videoViews[participant.id]
        if (videoView != null) {
            destroyVideoView(videoView)
        }
        // Removal runs even when no view was stored, so the call is harmless for unknown ids.
        videoViews.remove(participant.id)
    }

    override fun destroyScreenShare(participant: RtkMeetingParticipant) {
        val videoView = screenShareViews[participant.id]
        if (videoView != null) {
            destroyVideoView(videoView)
        }
        screenShareViews.remove(participant.id)
    }

    private fun destroyVideoView(videoView: VideoView) {
        try {
            // This returns before release() runs on the main dispatcher.
            MainScope().launch {
                videoView.release()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun destroyAll() {
        RtkLogger.debug("video_utils::destroyAll")
        for (videoView in videoViews.values) {
            destroyVideoView(videoView)
        }
        videoViews.clear()
        for (videoView in screenShareViews.values) {
            destroyVideoView(videoView)
        }
        screenShareViews.clear()
    }

    override fun disableCache() {
        RtkLogger.info("video_utils::disableCache")
        useCache = false
        // Views cached earlier are released here, so none stays held once caching stops.
        destroyAll()
    }

    override fun enableCache() {
        RtkLogger.info("video_utils::enableCache")
        // Enabling also clears every cached view, so lookups after this build fresh views.
        useCache = true
        destroyAll()
    }
}
