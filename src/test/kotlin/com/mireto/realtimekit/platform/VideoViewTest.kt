/*
 * Inflates a VideoView in a Robolectric activity, checks that its renderer is a
 * SurfaceViewRenderer under R.id.video_renderer, and checks that a null track hides that renderer.
 */
package com.mireto.realtimekit.platform

import android.app.Activity
import android.view.View
import com.mireto.realtimekit.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import realtimekit.org.webrtc.SurfaceViewRenderer

@RunWith(RobolectricTestRunner::class)
class VideoViewTest {
    @Test
    fun inflatesItsLayoutAndBindsTheRenderer() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = VideoView(activity)

        // findViewById returns null when the id is missing, and then the is check fails.
        val renderer = view.findViewById<View>(R.id.video_renderer)
        assertTrue(renderer is SurfaceViewRenderer)
        // without a track the view hides the renderer it bound on inflation
        view.setTrack(null)
        assertEquals(View.GONE, renderer!!.visibility)
    }
}
