// Stand-in for the maker's WebRTC build's VideoProcessor (realtimekit.org.webrtc): a capture
// observer that receives frames, with the crop/scale/drop step applied before a frame goes on.
package realtimekit.org.webrtc

interface VideoProcessor {
    class FrameAdaptationParameters(
        val cropX: Int, val cropY: Int, val cropWidth: Int, val cropHeight: Int,
        val scaleWidth: Int, val scaleHeight: Int, val drop: Boolean,
    )

    fun onFrameCaptured(frame: VideoFrame)

    fun onFrameCaptured(frame: VideoFrame, parameters: FrameAdaptationParameters) {
        val adapted = applyFrameAdaptationParameters(frame, parameters) ?: return
        onFrameCaptured(adapted)
        adapted.release()
    }

    companion object {
        /** Crops and scales (nearest sample) the frame as asked, or gives null when it is dropped. */
        @JvmStatic
        fun applyFrameAdaptationParameters(frame: VideoFrame, parameters: FrameAdaptationParameters): VideoFrame? {
            if (parameters.drop) return null
            val src = frame.buffer.toI420() ?: return null
            // WebRTC scales through the buffer's own cropAndScale instead of copying planes here.
            val dst = VideoFrame.I420Buffer.allocate(parameters.scaleWidth, parameters.scaleHeight)
            fun plane(from: java.nio.ByteBuffer, fromStride: Int, to: java.nio.ByteBuffer, div: Int) {
                val w = (parameters.scaleWidth + div - 1) / div
                val h = (parameters.scaleHeight + div - 1) / div
                for (y in 0 until h) for (x in 0 until w) {
                    val sx = (parameters.cropX + x * parameters.cropWidth / parameters.scaleWidth) / div
                    val sy = (parameters.cropY + y * parameters.cropHeight / parameters.scaleHeight) / div
                    to.put(y * w + x, from.get(sy * fromStride + sx))
                }
            }
            plane(src.dataY, src.strideY, dst.dataY, 1)
            plane(src.dataU, src.strideU, dst.dataU, 2)
            plane(src.dataV, src.strideV, dst.dataV, 2)
            src.release()
            return VideoFrame(dst, frame.rotation)
        }
    }
}
