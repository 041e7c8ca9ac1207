/*
 * Turns an optional WebRTC VideoFrame into an upright Android Bitmap using libyuv. toBitmap
 * converts the frame's buffer to I420, wraps its planes as a libyuv I420 buffer, rotates that into
 * a new buffer by the frame's rotation, then converts it to ABGR and builds the bitmap. A null
 * frame, a null I420 conversion or any thrown error yields null.
 */
package com.mireto.realtimekit.media.processors

import android.graphics.Bitmap

import com.mireto.realtimekit.observability.RtkLogger

import io.github.crow_misia.libyuv.AbgrBuffer
import io.github.crow_misia.libyuv.I420Buffer
import io.github.crow_misia.libyuv.PlanePrimitive
import io.github.crow_misia.libyuv.RotateMode
import io.github.crow_misia.libyuv.RowStride

import realtimekit.org.webrtc.VideoFrame

class YuvFrame(private val videoFrame: VideoFrame?) {

    fun toBitmap(): Bitmap? = videoFrame
        ?.let { frame ->
            try {
                frame.buffer.toI420()?.let { buffer ->
                    val original = createLibYuvI420Buffer(buffer)
                    // For 90 or 270 degrees the target swaps width and height, so a 640x480 frame
                    // at 90 becomes 480x640.
                    val rotated = rotateLibYuvI420Buffer(original, buffer.width, buffer.height, videoFrame.rotation)
                    val abgr = createLibYuvAbgrBuffer(rotated)
                    // The bitmap is produced before the buffers it is read from are released.
                    abgr.asBitmap()
                        .also {
                            buffer.release()
                            original.close()
                            rotated.close()
                            abgr.close()
                        }
                }
            } catch (e: Throwable) {
                // Catching Throwable means any libyuv or buffer failure is logged and returns null
                // instead of propagating.
                RtkLogger.error("YuvFrame: Failed to convert a VideoFrame", e)
                null
            }
        }

    /**
     * The Y, U and V planes keep their own row strides, so padded rows are read correctly.
     */
    private fun createLibYuvI420Buffer(webRtcI420Buffer: VideoFrame.I420Buffer): I420Buffer {
        return I420Buffer.Factory.wrap(
            PlanePrimitive(RowStride(webRtcI420Buffer.strideY), webRtcI420Buffer.dataY),
            PlanePrimitive(RowStride(webRtcI420Buffer.strideU), webRtcI420Buffer.dataU),
            PlanePrimitive(RowStride(webRtcI420Buffer.strideV), webRtcI420Buffer.dataV),
            webRtcI420Buffer.width,
            webRtcI420Buffer.height,
        )
    }

    private fun rotateLibYuvI420Buffer(
        source: I420Buffer,
        width: Int,
        height: Int,
        rotationDegrees: Int
    ): I420Buffer {
        // Rotation values other than the six listed, such as 45, fall through to no rotation with
        // the original size.
        var (w, h, mode) = when (rotationDegrees) {
            90, -270 -> Triple(height, width, RotateMode.ROTATE_90)
            180, -180 -> Triple(width, height, RotateMode.ROTATE_180)
            270, -90 -> Triple(height, width, RotateMode.ROTATE_270)
            else -> Triple(width, height, RotateMode.ROTATE_0)
        }

        return I420Buffer.Factory.allocate(w, h).apply {
            source.rotate(this, mode)
        }
    }

    private fun createLibYuvAbgrBuffer(rotatedBuffer: I420Buffer): AbgrBuffer {
        // For Bitmap drawing
        return AbgrBuffer.Factory.allocate(rotatedBuffer.width, rotatedBuffer.height).apply {
            // The ABGR buffer matches the rotated dimensions, so the conversion needs no scaling.
            rotatedBuffer.convertTo(this)
        }
    }
}
