package com.mireto.realtimekit.platform

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import androidx.core.view.isVisible
import com.mireto.realtimekit.R
import com.mireto.realtimekit.media.VideoScaleType
import com.mireto.realtimekit.observability.RtkLogger
import com.shepeliev.webrtckmp.VideoTrack
import com.shepeliev.webrtckmp.WebRtc
import realtimekit.org.webrtc.RendererCommon
import realtimekit.org.webrtc.SurfaceViewRenderer

/**
 * Hosts a SurfaceViewRenderer and keeps it attached as a sink of one VideoTrack only while both a
 * track is set and the view is in a window.
 */
class VideoView : LinearLayout {

    // The video renderer view
    private var videoRenderer: SurfaceViewRenderer? = null

    // Current track being rendered
    private var currentTrack: VideoTrack? = null

    // Tracks if the renderer has been attached to the track
    private var rendererAttached = false

    // Tracks if the videoRenderer is initialized
    private var rendererInitialized = false

    constructor(context: Context) : super(context) { init(context) }
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) { init(context) }
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) :
            super(context, attrs, defStyleAttr) { init(context) }

    /**
     * All three constructors run this, so videoRenderer is set before any other method can be
     * called.
     */
    private fun init(context: Context) {
        inflate(context, R.layout.view_video, this)
        this.videoRenderer = findViewById(R.id.video_renderer)
    }

    /**
     * Initialize the view's renderer with the specified scale type.
     * Does nothing if the renderer is already initialized.
     *
     * @param videoScaleType The video scale type to use for the renderer
     */
    internal fun activate(videoScaleType: VideoScaleType) {
        // Repeated calls are no-ops; release() clears the flag so the renderer can be initialised
        // again.
        if (rendererInitialized) return

        // Scaling type is applied even when init below throws, but then the flag stays false and
        // the next activate retries init.
        videoRenderer?.setScalingType(videoScaleType.toWebRtcScalingType())

        try {
            videoRenderer?.init(WebRtc.rootEglBase.eglBaseContext, null)
            rendererInitialized = true
        } catch (e: Exception) {
            RtkLogger.error("VideoView::activate::error", e)
        }
    }

    /**
     * Set the video track to render.
     * If the view is currently attached to a window, rendering starts immediately.
     * If not attached, rendering will start when [onAttachedToWindow] is called.
     *
     * @param track The video track to render, or null to stop rendering (automatically detaches if attached)
     */
    internal fun setTrack(track: VideoTrack?) {
        // Setting the same track while attached is a no-op; the same track while not attached
        // still re-runs the attach path.
        if (currentTrack == track && rendererAttached) return

        // Detach from the current track if any
        detachRenderer()

        currentTrack = track
        // Hiding the renderer on null keeps the last drawn frame from staying on screen.
        videoRenderer?.isVisible = track != null

        // If the view is currently attached to a window, render immediately
        // Otherwise, rendering will be triggered in onAttachedToWindow
        if (isAttachedToWindow && track != null) {
            attachRendererIfNeeded()
        }
    }

    /**
     * @deprecated Rendering is now automatic. Use [setTrack] instead.
     *
     * The video renderer now automatically starts rendering when a track is set.
     * Attachment happens in [onAttachedToWindow] and removal in [onDetachedFromWindow].
     */
    @Deprecated(
        message = "Rendering is now automatic. Use setTrack() instead.",
        replaceWith = ReplaceWith("setTrack(participant.videoTrack)"),
        level = DeprecationLevel.WARNING
    )
    /**
     * Kept as an empty body so existing callers still compile.
     */
    fun renderVideo() {
    }

    /**
     * @deprecated Rendering cleanup is now automatic.
     *
     * The video renderer is automatically detached from the track when the view
     * is removed from the window. No manual cleanup is required.
     */
    @Deprecated(
        message = "Rendering cleanup is now automatic.",
        replaceWith = ReplaceWith(""),
        level = DeprecationLevel.WARNING
    )
    fun stopVideoRender() {
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        attachRendererIfNeeded()
    }

    /**
     * Detach runs before super so the sink is removed while the view is still in its window.
     */
    override fun onDetachedFromWindow() {
        detachRenderer()
        super.onDetachedFromWindow()
    }

    /**
     * Attach the renderer to the current track if it's not already attached.
     */
    private fun attachRendererIfNeeded() {
        // Guards against adding the same renderer as a sink twice, e.g. setTrack followed by
        // onAttachedToWindow.
        if (rendererAttached) return

        val track = currentTrack ?: return
        val renderer = videoRenderer ?: return

        try {
            track.addSink(renderer)
            renderer.isVisible = true
            // Set only after addSink succeeds, so a failed attach is retried on the next call.
            rendererAttached = true
        } catch (e: Exception) {
            RtkLogger.error("VideoView::attachRenderer::error", e)
        }
    }

    /**
     * Detach the renderer from the current track if it's attached.
     */
    private fun detachRenderer() {
        if (!rendererAttached) return

        // If currentTrack or videoRenderer is null here, rendererAttached stays true and later
        // attaches are skipped.
        val track = currentTrack ?: return
        val renderer = videoRenderer ?: return

        try {
            track.removeSink(renderer)
            // Stays true when removeSink throws, so a later detach tries again.
            rendererAttached = false
        } catch (e: Exception) {
            RtkLogger.error("VideoView::detachRenderer::error", e)
        }
    }

    /**
     * Detach must run before currentTrack is cleared, since detachRenderer needs the track to
     * remove the sink.
     */
    fun release() {
        detachRenderer()
        currentTrack = null

        videoRenderer?.release()
        rendererInitialized = false
    }

    private companion object {
        private fun VideoScaleType.toWebRtcScalingType() = when (this) {
            VideoScaleType.SCALE_ASPECT_FIT -> RendererCommon.ScalingType.SCALE_ASPECT_FIT
            VideoScaleType.SCALE_ASPECT_FILL -> RendererCommon.ScalingType.SCALE_ASPECT_FILL
        }
    }

    /**
     * Passed straight to the renderer; controls stacking against other surfaces in the window.
     */
    fun setZOrderMediaOverlay(isMediaOverlay: Boolean) {
        videoRenderer?.setZOrderMediaOverlay(isMediaOverlay)
    }
}
