// Stand-in for the maker's WebRTC build's AudioTrackSink (realtimekit.org.webrtc): receives PCM
// buffers of an audio track.
package realtimekit.org.webrtc

import java.nio.ByteBuffer

fun interface AudioTrackSink {
    fun onData(audioData: ByteBuffer?, bitsPerSample: Int, sampleRate: Int, numberOfChannels: Int, numberOfFrames: Int, absoluteCaptureTimestampMs: Long)
}
