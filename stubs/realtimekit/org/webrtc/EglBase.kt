// Stand-in for the maker's WebRTC build's EglBase (realtimekit.org.webrtc): the shared rendering
// context handed to renderers. No GL work is done here.
package realtimekit.org.webrtc

class EglBase private constructor() {
    class Context internal constructor()

    val eglBaseContext: Context = Context()

    companion object {
        @JvmStatic
        fun create(): EglBase = EglBase()
    }
}
