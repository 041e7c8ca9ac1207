package com.mireto.realtimekit.media.processors

/**
 * A base type for video processing filters.
 * 
 * A filter defines video processing operations between incoming video streams and outgoing video streams.
 * 
 * Use to create visual effects, apply transformations, or modify video frames during capture.
 * 
 * ## Filter Types
 * 
 * 1. [BitmapVideoFilter]: For filters that need to process frames as Bitmaps
 * 2. [RawVideoFilter]: For filters that work with raw YUV data directly
 * 
 * ## Usage Example
 * 
 * ```kotlin
 * // Create a simple grayscale filter
 * class GrayscaleFilter: BitmapVideoFilter() {
 *     override fun applyFilter(bitmap: Bitmap) {
 *         val canvas = Canvas(bitmap)
 *         val paint = Paint().apply {
 *             colorFilter = ColorMatrixColorFilter(ColorMatrix().apply { setSaturation(0f) })
 *         }
 *         canvas.drawBitmap(bitmap, 0f, 0f, paint)
 *     }
 * }
 * ```
 */
sealed interface VideoFilter
