package com.mireto.realtimekit.media

/**
 * How a video fills its view: FIT shows the whole frame, FILL crops it to cover the view.
 */
enum class VideoScaleType {
    /**
     * FIT may leave empty bands around the frame; FILL crops the edges instead.
     */
    SCALE_ASPECT_FIT,
    SCALE_ASPECT_FILL,
}
