/*
 * Each test joins a host and two participants into a fresh meeting and attaches recording
 * listeners. It then performs a host action and polls until every client's log shows the effect.
 * seen records remote-participant events per client, and self records events about the client
 * itself plus meeting end. Membership checks with "in" keep the assertions independent of event
 * order.
 */
package com.mireto.realtimekit.host

import com.mireto.realtimekit.RealtimeKitClient
import com.mireto.realtimekit.RtkMeetingRoomEventListener
import com.mireto.realtimekit.participants.RtkParticipantsEventListener
import com.mireto.realtimekit.participants.RtkRemoteParticipant
import com.mireto.realtimekit.self.RtkSelfEventListener
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A host pins, mutes and kicks others; the others' clients see it. */
@RunWith(RobolectricTestRunner::class)
class HostJobsTest {
    /** Joins a host, ann and bob into [meeting] and waits until every client sees the other two. */
    private fun room(meeting: String) = listOf(
        TestHost.joined(meeting, "hana", "host"), TestHost.joined(meeting, "ann"), TestHost.joined(meeting, "bob"),
    ).also { all -> check(TestHost.await { all.all { it.participants.joined.size == 2 } }) }

    /** What a client's participants listener reports, as "event:userId". */
    private fun seen(client: RealtimeKitClient) = mutableListOf<String>().also { log ->
        client.addParticipantsEventListener(object : RtkParticipantsEventListener {
            override fun onParticipantPinned(participant: RtkRemoteParticipant) { log += "pinned:${participant.userId}" }
            override fun onParticipantUnpinned(participant: RtkRemoteParticipant) { log += "unpinned:${participant.userId}" }
            override fun onParticipantLeave(participant: RtkRemoteParticipant) { log += "left:${participant.userId}" }
        })
    }

    /**
     * Records self events and the meeting-ended room event in one log, so a removal and an end of
     * meeting can be told apart.
     */
    private fun self(client: RealtimeKitClient) = mutableListOf<String>().also { log ->
        client.addSelfEventListener(object : RtkSelfEventListener {
            override fun onPinned() { log += "pinned" }
            override fun onUnpinned() { log += "unpinned" }
            override fun onAudioUpdate(isEnabled: Boolean) { log += "audio:$isEnabled" }
            override fun onVideoUpdate(isEnabled: Boolean) { log += "video:$isEnabled" }
            override fun onRemovedFromMeeting() { log += "removed" }
        })
        client.addMeetingRoomEventListener(object : RtkMeetingRoomEventListener {
            override fun onMeetingEnded() { log += "ended" }
        })
    }

    @Test
    fun pinAndUnpin() {
        val (host, ann, bob) = room("pin")
        // The logs are attached before pinning, so no event is missed.
        val hostSees = seen(host); val bobSees = seen(bob); val annSelf = self(ann)

        // pin returns null on success; the effect is then awaited on all three clients, including
        // Ann's own self log.
        assertNull(host.participants.joined.first { it.userId == "ann" }.pin())
        assertTrue(TestHost.await { "pinned:ann" in hostSees && "pinned:ann" in bobSees && "pinned" in annSelf })
        assertTrue(ann.localUser.isPinned)

        host.participants.joined.first { it.userId == "ann" }.unpin()
        assertTrue(TestHost.await { "unpinned:ann" in hostSees && "unpinned:ann" in bobSees && "unpinned" in annSelf })
        // After unpin, Bob's view has no pinned participant.
        assertNull(bob.participants.pinned)
    }

    @Test
    fun hostTurnsOffOthersAudioAndVideo() {
        val (host, ann, bob) = room("mute")
        // Waits for both to have audio and video on first; otherwise the later false events would
        // prove nothing.
        check(TestHost.await { listOf(ann, bob).all { it.localUser.audioEnabled && it.localUser.videoEnabled } })
        val annSelf = self(ann); val bobSelf = self(bob)

        val target = host.participants.joined.first { it.userId == "ann" }
        assertNull(target.disableAudio())
        assertNull(target.disableVideo())
        assertTrue(TestHost.await { "audio:false" in annSelf && "video:false" in annSelf })
        assertFalse(ann.localUser.audioEnabled || ann.localUser.videoEnabled)
        // Disabling Ann must leave Bob unaffected.
        assertTrue(bob.localUser.audioEnabled)

        assertNull(host.participants.disableAllAudio())
        assertNull(host.participants.disableAllVideo())
        assertTrue(TestHost.await { "audio:false" in bobSelf && "video:false" in bobSelf })
        // The host's own view of the others must show every track off.
        assertTrue(TestHost.await { host.participants.joined.none { it.audioEnabled || it.videoEnabled } })
    }

    @Test
    fun kickOneThenAll() {
        val (host, ann, bob) = room("kick")
        val hostSelf = self(host); val annSelf = self(ann); val bobSelf = self(bob)
        val hostSees = seen(host); val bobSees = seen(bob)

        // Bob lacks kick permission, so his attempt returns KickPermissionDenied before the host's
        // kick.
        assertTrue(bob.participants.joined.first { it.userId == "ann" }.kick() is HostError.KickPermissionDenied)
        assertNull(host.participants.joined.first { it.userId == "ann" }.kick())
        assertTrue(TestHost.await { "removed" in annSelf && "left:ann" in hostSees && "left:ann" in bobSees })
        assertFalse("removed" in hostSelf) // the reply to the host's KICK request is not a kick of the host

        // kickAll shows up for Bob as onMeetingEnded rather than a removal, and the host sees him
        // leave.
        assertNull(host.participants.kickAll())
        assertTrue(TestHost.await { "ended" in bobSelf && "left:bob" in hostSees })
    }
}
