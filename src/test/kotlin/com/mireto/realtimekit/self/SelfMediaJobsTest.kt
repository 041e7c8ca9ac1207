/*
 * Checks the self participant's controls from two sides: what a client's own self listener hears,
 * and what another client's participants listener reports about it. The helpers others and self
 * turn each callback into a short string, so each check is a membership test on a list, and each
 * step waits with TestHost.await until the expected strings appear. The tests cover turning audio
 * and video off and on, refusals by preset for a webinar viewer, device lists and switching, a
 * one-at-a-time screenshare limit, and a display name set between init and joinRoom.
 */
package com.mireto.realtimekit.self

import com.mireto.realtimekit.RealtimeKitClient
import com.mireto.realtimekit.host.TestHost
import com.mireto.realtimekit.media.AudioDevice
import com.mireto.realtimekit.media.VideoDevice
import com.mireto.realtimekit.media.VideoDeviceType
import com.mireto.realtimekit.models.RtkMeetingInfo
import com.mireto.realtimekit.participants.RtkParticipantsEventListener
import com.mireto.realtimekit.participants.RtkRemoteParticipant
import com.mireto.realtimekit.self.errors.AudioError
import com.mireto.realtimekit.self.errors.ScreenShareError
import com.mireto.realtimekit.self.errors.VideoError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The self participant's media, devices, screenshare and display name, as the others see them. */
@RunWith(RobolectricTestRunner::class)
class SelfMediaJobsTest {
    /** What [observer] hears about the others: "<userId> <what> <on>". */
    private fun others(observer: RealtimeKitClient) = mutableListOf<String>().also { seen ->
        observer.addParticipantsEventListener(object : RtkParticipantsEventListener {
            override fun onAudioUpdate(participant: RtkRemoteParticipant, isEnabled: Boolean) { seen += "${participant.userId} audio $isEnabled" }
            override fun onVideoUpdate(participant: RtkRemoteParticipant, isEnabled: Boolean) { seen += "${participant.userId} video $isEnabled" }
            override fun onScreenShareUpdate(participant: RtkRemoteParticipant, isEnabled: Boolean) { seen += "${participant.userId} screen $isEnabled" }
            // A join is recorded with the name the observer received, which is what the
            // display-name test looks for.
            override fun onParticipantJoin(participant: RtkRemoteParticipant) { seen += "${participant.userId} joined as ${participant.name}" }
        })
    }

    /** What [client] hears about itself. */
    private fun self(client: RealtimeKitClient) = mutableListOf<String>().also { heard ->
        client.addSelfEventListener(object : RtkSelfEventListener {
            override fun onAudioUpdate(isEnabled: Boolean) { heard += "audio $isEnabled" }
            override fun onVideoUpdate(isEnabled: Boolean) { heard += "video $isEnabled" }
            override fun onScreenShareUpdate(isEnabled: Boolean) { heard += "screen $isEnabled" }
            // Records the device type, so a switch to the rear camera appears as camera REAR.
            override fun onVideoDeviceChanged(videoDevice: VideoDevice) { heard += "camera ${videoDevice.type}" }
            override fun onAudioDeviceChanged(audioDevice: AudioDevice) { heard += "audio device ${audioDevice.type}" }
        })
    }

    @Test
    fun ownAudioAndVideoOnAndOffReachTheOthers() {
        val ann = TestHost.joined("media", "ann")
        val bob = TestHost.joined("media", "bob")
        val heard = self(ann)
        val seen = others(bob)

        // Bob has Ann's media on from the join; the events of that are not the ones looked for below.
        assertTrue(TestHost.await { bob.participants.joined.singleOrNull()?.let { it.audioEnabled && it.videoEnabled } == true })
        // Off comes first: the check above shows ann starting with audio and video on, so each
        // round produces a real change.
        for (on in listOf(false, true)) {
            // Clearing both lists each round stops a string from the previous round, or from the
            // join, from satisfying the waits below.
            heard.clear(); seen.clear()
            if (on) ann.localUser.enableAudio { assertNull(it) } else ann.localUser.disableAudio { assertNull(it) }
            assertTrue(TestHost.await { "audio $on" in heard && "ann audio $on" in seen })
            if (on) ann.localUser.enableVideo { assertNull(it) } else ann.localUser.disableVideo { assertNull(it) }
            assertTrue(TestHost.await { "video $on" in heard && "ann video $on" in seen })
            // bob's copy of ann must agree once the video event is in: false after the first
            // round, true after the second.
            assertEquals(on, bob.participants.joined.single().videoEnabled)
        }
    }

    @Test
    fun anOffStageViewerIsRefusedOwnMediaByItsPreset() {
        // The third argument is the preset; webinar_viewer is the preset this test expects to
        // refuse both kinds of media.
        val viewer = TestHost.joined("viewer", "vic", "webinar_viewer")
        var audio: AudioError? = null
        var video: VideoError? = null
        viewer.localUser.enableAudio { audio = it }
        viewer.localUser.enableVideo { video = it }
        // Both results arrive through callbacks that write to locals, so the wait ends only once
        // each has returned an error.
        assertTrue(TestHost.await { audio != null && video != null })
        assertEquals(AudioError.PresetPermissionDenied, audio)
        assertTrue(video is VideoError.PresetPermissionDenied)
        // Neither refused request left audio or video on.
        assertFalse(viewer.localUser.audioEnabled || viewer.localUser.videoEnabled)
    }

    @Test
    fun devicesPreviewAndCameraSwitch() {
        val ann = TestHost.joined("devices", "ann")
        val heard = self(ann)
        val me = ann.localUser

        assertTrue(me.isCameraPermissionGranted())
        // Front camera first, then rear, with the front one selected to begin with.
        assertEquals(listOf(VideoDeviceType.FRONT, VideoDeviceType.REAR), me.getVideoDevices().map { it.type })
        assertEquals(VideoDeviceType.FRONT, me.getSelectedVideoDevice()?.type)
        assertNotNull(me.selfPreview)

        // switchCamera takes no callback, so the change is observed only through
        // onVideoDeviceChanged.
        me.switchCamera()
        assertTrue(TestHost.await { "camera REAR" in heard })
        assertEquals(VideoDeviceType.REAR, me.getSelectedVideoDevice()?.type)

        // The last listed audio device is used, whatever its type; the checks compare types, not
        // instances.
        val speaker = me.getAudioDevices().last()
        me.setAudioDevice(speaker)
        assertTrue(TestHost.await { "audio device ${speaker.type}" in heard })
        assertEquals(speaker.type, me.getSelectedAudioDevice()?.type)
    }

    @Test
    fun screenshareStartsAndStopsWithinThePresetLimit() {
        val ann = TestHost.joined("screen", "ann")
        val bob = TestHost.joined("screen", "bob")
        val heard = self(ann)
        val seen = others(bob)

        assertTrue(ann.localUser.canEnableScreenShare())
        ann.localUser.enableScreenShare { assertNull(it) }
        assertTrue(TestHost.await { "screen true" in heard && "ann screen true" in seen })
        // bob holds one screenshare entry for ann, and it can give a video view.
        assertNotNull(bob.participants.screenShares.single().getScreenShareVideoView())

        // The preset allows one screenshare at a time (max_screenshare_count 1): Bob is refused.
        assertFalse(bob.localUser.canEnableScreenShare())
        var refusal: ScreenShareError? = null
        bob.localUser.enableScreenShare { refusal = it }
        assertTrue(TestHost.await { refusal != null })
        assertTrue(refusal is ScreenShareError.MaxActiveScreenSharesReached)

        // The stop result is ignored here; only the events from both sides are checked.
        ann.localUser.disableScreenShare { }
        assertTrue(TestHost.await { "screen false" in heard && "ann screen false" in seen })
        // With ann's share stopped, the limit of one is free again for bob.
        assertTrue(bob.localUser.canEnableScreenShare())

        // Now Bob shares, and Ann is told of it.
        val annSees = others(ann)
        bob.localUser.enableScreenShare { assertNull(it) }
        assertTrue(TestHost.await { "bob screen true" in annSees })
        // Only bob appears in ann's list, so ann's own earlier share is not listed there.
        assertEquals(listOf("bob"), ann.participants.screenShares.map { it.userId })
    }

    @Test
    fun displayNameSetBeforeJoinIsWhatTheOthersSee() {
        val bob = TestHost.joined("name", "bob")
        val seen = others(bob)
        // Built step by step instead of through TestHost.joined, so the name can be set after init
        // and before joinRoom.
        val ann = TestHost.client()
        val info = RtkMeetingInfo(TestHost.token("name", "ann"), baseDomain = TestHost.server.baseDomain)
        // done(null) reports success and done(it) reports the error, so a null result means init
        // succeeded.
        assertNull(TestHost.call { done -> ann.init(info, { done(null) }, { done(it) }) })

        ann.localUser.setDisplayName("Ann Smith")
        // The join waits until the local name has changed, so the join happens with the new name.
        assertTrue(TestHost.await { ann.localUser.name == "Ann Smith" })
        assertNull(TestHost.call { done -> ann.joinRoom({ done(null) }, { done(it) }) })

        assertTrue(TestHost.await { "ann joined as Ann Smith" in seen })
        // Besides the join event, bob's participant list must hold ann under the new name.
        assertTrue(TestHost.await { bob.participants.joined.singleOrNull()?.name == "Ann Smith" })
    }
}
