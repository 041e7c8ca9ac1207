package com.mireto.realtimekit.media.processors

import realtimekit.org.webrtc.SurfaceTextureHelper
import realtimekit.org.webrtc.VideoFrame

/**
 * Processes a raw VideoFrame.
 * Can be used to optimize resource usage to avoid unpacking the frame into a [android.graphics.Bitmap] if not needed.
 * 
 * Does not hold frame ownership.
 * 
 * ## Usage Example
 * 
 * ```kotlin
 * class GrayscaleFilter: RawVideoFilter() {
 *     override fun applyFilter(videoFrame: VideoFrame, surfaceTextureHelper: SurfaceTextureHelper): VideoFrame {
 *         // Access frame buffer
 *         val buffer = videoFrame.buffer
 *         
 *         // Check buffer type
 *         return when (buffer) {
 *             is VideoFrame.I420Buffer -> {
 *                 // Process I420 format (most common)
 *                 processI420Buffer(
 *                     buffer.dataY, buffer.dataU, buffer.dataV,
 *                     buffer.strideY, buffer.strideU, buffer.strideV,
 *                     buffer.width, buffer.height
 *                 )
 *                 videoFrame
 *             }
 *             is VideoFrame.TextureBuffer -> {
 *                 // Handle hardware-accelerated textures
 *                 processTexture(
 *                     buffer.textureId,
 *                     buffer.transformMatrix
 *                 )
 *                 videoFrame
 *             }
 *             else -> videoFrame
 *         }
 *     }
 * }
 * ```
 * 
 * ## Buffer Types
 * 
 * The VideoFrame.Buffer can be one of:
 * - I420Buffer: Planar YUV format (common)
 * - NV12Buffer: Semi-planar YUV format
 * - TextureBuffer: Hardware-accelerated texture
 * 
 * ## Implementation Notes
 * 
 * - Does not hold frame ownership
 * - Can provide better performance by avoiding YUV->RGB conversion
 * - Must handle different buffer types
 * 
 */
abstract class RawVideoFilter : VideoFilter {
    /**
     * Processes a raw VideoFrame.
     * Can be used to optimize resource usage to avoid unpacking it to a [android.graphics.Bitmap] if not needed.
     * 
     * Does not hold frame ownership.
     * 
     * @param videoFrame The frame to be processed
     * @param surfaceTextureHelper The helper for creating and managing textures for processing
     */
    abstract fun applyFilter(videoFrame: VideoFrame, surfaceTextureHelper: SurfaceTextureHelper): VideoFrame
}
