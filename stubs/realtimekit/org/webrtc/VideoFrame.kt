// Stand-in for the maker's WebRTC build's VideoFrame (realtimekit.org.webrtc): a frame of I420
// planes with its rotation, reference counted through release().
package realtimekit.org.webrtc

import java.nio.ByteBuffer

class VideoFrame(val buffer: Buffer, val rotation: Int) {
    interface Buffer {
        val width: Int
        val height: Int
        fun toI420(): I420Buffer?
        fun release()
    }

    /** Planes of one frame; U and V are half the size of Y in each direction. */
    class I420Buffer(
        override val width: Int,
        override val height: Int,
        val dataY: ByteBuffer,
        val dataU: ByteBuffer,
        val dataV: ByteBuffer,
        val strideY: Int = width,
        val strideU: Int = (width + 1) / 2,
        val strideV: Int = (width + 1) / 2,
    ) : Buffer {
        private var refs = 1
        override fun toI420(): I420Buffer = also { refs++ }
        override fun release() {
            check(refs > 0) { "buffer released too often" }
            refs--
        }

        companion object {
            fun allocate(width: Int, height: Int): I420Buffer {
                val cw = (width + 1) / 2
                val ch = (height + 1) / 2
                return I420Buffer(width, height, ByteBuffer.allocateDirect(width * height),
                    ByteBuffer.allocateDirect(cw * ch), ByteBuffer.allocateDirect(cw * ch))
            }
        }
    }

    fun release() = buffer.release()
}
