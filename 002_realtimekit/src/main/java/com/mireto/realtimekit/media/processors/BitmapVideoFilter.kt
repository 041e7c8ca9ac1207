package com.mireto.realtimekit.media.processors

import android.graphics.Bitmap

/**
 * An abstract class representing a video filter that uses a Bitmap to apply video processing effects.
 * Extend this class to create custom [VideoFilter] implementations for Bitmap-based processing.
 * 
 * ## Usage Example
 * 
 * ```kotlin
 * class BlurFilter: BitmapVideoFilter() {
 *     override fun applyFilter(bitmap: Bitmap) {
 *         // Apply blur effect to the bitmap
 *         bitmap.blur(10f)
 *     }
 * }
 * ```
 */
abstract class BitmapVideoFilter : VideoFilter {
    /**
     * Applies a filter to the provided [Bitmap].
     * 
     * @param bitmap The bitmap representation of the video frame to be processed
     * 
     * ## Implementation Example
     * 
     * ```kotlin
     * class RedTintFilter: BitmapVideoFilter() {
     *     override fun applyFilter(bitmap: Bitmap) {
     *         val canvas = Canvas(bitmap)
     *         val paint = Paint().apply {
     *             colorFilter = PorterDuffColorFilter(
     *                 Color.RED,
     *                 PorterDuff.Mode.MULTIPLY
     *             )
     *         }
     *         canvas.drawBitmap(bitmap, 0f, 0f, paint)
     *     }
     * }
     * ```
     */
    abstract fun applyFilter(bitmap: Bitmap)
}
