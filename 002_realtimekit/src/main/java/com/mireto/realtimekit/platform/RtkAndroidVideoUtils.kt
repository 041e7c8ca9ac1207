package com.mireto.realtimekit.platform

import android.content.Context
import com.mireto.realtimekit.RtkMeetingParticipant
import com.mireto.realtimekit.media.VideoScaleType
import com.mireto.realtimekit.observability.RtkLogger
import com.shepeliev.webrtckmp.VideoTrack
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/** Utility for managing [VideoView] for participants */
internal class RtkAndroidVideoUtils(private val utilsProvider: IRtkPlatformUtilsProvider) :
    IRtkVideoUtils {
  /**
   * When false, every request builds a fresh view and nothing is stored, so the callers own those
   * views.
   */
  private var useCache = true
  private val videoViews = HashMap<String, VideoView>()
  private val screenShareViews = HashMap<String, VideoView>()

  /**
   * Get a [VideoView] for [participant]
   *
   * @param participant reference to the meeting participant
   */
  override fun getVideoView(participant: RtkMeetingParticipant): VideoView {
    return getOrCreateVideoView(participant.id, videoViews, participant, false)
  }

  /**
   * Render local user's video preview as a [VideoView]
   *
   * @returns [VideoView] object scaled according to the provider's videoScaleType property
   */
  override fun getSelfPreview(): VideoView {
    val self = utilsProvider.getControllerContainer().getSelfController().getSelf()
    // The "self" prefix keeps the local preview from clashing with the participant's own view in
    // the same map.
    return getOrCreateVideoView("self" + self.id, videoViews, self, false)
  }

  /**
   * Get a screen share video view for [participant].
   *
   * @param participant reference to the meeting participant
   */
  override fun getScreenShareView(participant: RtkMeetingParticipant): VideoView {
    return getOrCreateVideoView(participant.id, screenShareViews, participant, true)
  }

  private fun getOrCreateVideoView(
      cacheKey: String,
      cache: MutableMap<String, VideoView>,
      participant: RtkMeetingParticipant,
      isScreenShare: Boolean
  ): VideoView {
    val view: VideoView
    // A cached view is reused only while caching is on; otherwise the existing entry is kept only
    // so it can be destroyed.
    if (useCache && cache.containsKey(cacheKey)) {
      view = cache.getValue(cacheKey)
    } else {
      // This is non-null only when caching is on and there is no entry for the key, which makes it
      // always null in practice.
      val oldView: VideoView? = cache[cacheKey]
      val activity =
          utilsProvider.getControllerContainer().getPlatformUtilsProvider().getPlatformUtils()
              .getActivity()
      val newView = VideoView(activity as android.content.Context)
      val scaleType =
          if (isScreenShare) VideoScaleType.SCALE_ASPECT_FIT
          else utilsProvider.getVideoScaleType()
      newView.activate(scaleType)
      if (useCache) {
        cache[cacheKey] = newView
        if (oldView != null) {
          // The old view is released only after the new one replaces it in the map.
          destroyVideoView(oldView)
        }
      }
      view = newView
    }

    // A null track is set when camera video is disabled, so a reused view stops showing the last
    // frames.
    var videoTrack: VideoTrack? = null
    if (isScreenShare) {
      videoTrack = participant._screenShareTrack
    } else if (participant.videoEnabled) {
      videoTrack = participant._videoTrack
    }
    view.setTrack(videoTrack)
    return view
  }

  /**
   * Destroy a video view, freeing up OpenGL resources
   *
   * @param participant reference to the meeting participant
   */
  override fun destroyView(participant: RtkMeetingParticipant) {
    videoViews[participant.id]?.let { destroyVideoView(it) }
    videoViews.remove(participant.id)
  }

  /**
   * Destroy a screen share video view if it exists, freeing up OpenGL resources
   *
   * @param participant reference to the meeting participant
   */
  override fun destroyScreenShare(participant: RtkMeetingParticipant) {
    screenShareViews[participant.id]?.let { destroyVideoView(it) }
    screenShareViews.remove(participant.id)
  }

  /**
   * Utility function to safely release a [VideoView] on the Main Thread.
   *
   * @param view [VideoView] to be released.
   */
  private fun destroyVideoView(view: VideoView) {
    try {
      // Release is posted to the main thread, so it finishes after this method returns; the try
      // only catches errors raised while launching.
      val scope = MainScope()
      scope.launch {
        view.release()
      }
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }

  /** Destroy all video views for live meeting participants, freeing up OpenGL resources */
  override fun destroyAll() {
    RtkLogger.debug("video_utils::destroyAll")
    videoViews.values.forEach { view -> destroyVideoView(view) }
    videoViews.clear()
    screenShareViews.values.forEach { view -> destroyVideoView(view) }
    screenShareViews.clear()
  }

  /** Force video views to be re-rendered for every [getVideoView] call */
  override fun disableCache() {
    RtkLogger.info("video_utils::disableCache")
    // Clearing the cache destroys every stored view, so views handed out earlier must not be used
    // afterwards.
    useCache = false
    destroyAll()
  }

  /** Video views will be reused again after [disableCache] */
  override fun enableCache() {
    RtkLogger.info("video_utils::enableCache")
    useCache = true
    destroyAll()
  }
}
