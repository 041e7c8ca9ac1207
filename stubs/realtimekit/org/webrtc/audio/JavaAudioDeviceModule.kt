// Stand-in for the maker's WebRTC build's JavaAudioDeviceModule types (realtimekit.org.webrtc.audio):
// the recorded-samples callback and the samples it is given.
package realtimekit.org.webrtc.audio

class JavaAudioDeviceModule private constructor() {
    class AudioSamples(val audioFormat: Int, val channelCount: Int, val sampleRate: Int, val data: ByteArray)

    interface SamplesReadyCallback {
        fun onWebRtcAudioRecordSamplesReady(samples: AudioSamples)
    }
}
