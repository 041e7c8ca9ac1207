// Stand-in for the maker's WebRTC build's renderer classes (realtimekit.org.webrtc):
// SurfaceViewRenderer (a SurfaceView that video tracks draw into), its scaling types and the
// texture helper type that filters receive.
package realtimekit.org.webrtc

import android.content.Context
import android.util.AttributeSet
import android.view.SurfaceView

object RendererCommon {
    enum class ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL }

    interface RendererEvents
}

class SurfaceTextureHelper private constructor()

class SurfaceViewRenderer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    SurfaceView(context, attrs) {
    private var eglContext: EglBase.Context? = null
    private var scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FIT

    /**
     * rendererEvents is ignored here, while WebRTC reports frame size changes to it.
     */
    fun init(sharedContext: EglBase.Context?, rendererEvents: RendererCommon.RendererEvents?) {
        check(eglContext == null) { "renderer already initialised" }
        eglContext = sharedContext
    }

    fun setScalingType(scalingType: RendererCommon.ScalingType) {
        this.scalingType = scalingType
        requestLayout()
    }

    fun release() {
        eglContext = null
    }
}
