/*
 * Runs the connected meetings API through TestHost. The host client creates two child meetings,
 * lists them, moves Bob into one and then the other, and deletes them, while Bob's listener
 * records each change. A second test shows that a plain participant is refused. Callback results
 * are captured in local vars and polled with TestHost.await.
 */
package com.mireto.realtimekit.connectedmeetings

import com.mireto.realtimekit.errors.MeetingError
import com.mireto.realtimekit.host.TestHost
import com.mireto.realtimekit.utils.Result
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A host creates connected meetings, lists them, moves a participant into one and on to another, and deletes them. */
@RunWith(RobolectricTestRunner::class)
class ConnectedMeetingsJobsTest {
    @Test
    fun createListMoveDelete() {
        val host = TestHost.joined("cm", "host", "host")
        val bob = TestHost.joined("cm", "bob")
        // Holds the destination id from onChangingMeeting, then either the error or "changed" from
        // onMeetingChanged, so the last two entries describe one move.
        val changes = mutableListOf<Any?>()
        bob.addConnectedMeetingsEventListener(object : RtkConnectedMeetingsEventListener {
            override fun onChangingMeeting(meetingId: String) { changes += meetingId }
            override fun onMeetingChanged(error: MeetingError?) { changes += (error ?: "changed") }
        })
        val cm = host.connectedMeetings

        var created: Result<List<RtkConnectedMeeting>, ConnectedMeetingsError>? = null
        cm.createMeetings(listOf("Room Red", "Room Blue")) { created = it }
        assertTrue(TestHost.await { created != null })
        // Destructuring assumes the meetings come back in the order the titles were given.
        val (red, blue) = (created as Result.Success<List<RtkConnectedMeeting>>).value
        assertEquals(listOf("Room Red", "Room Blue"), listOf(red.title, blue.title))

        var dump: Result<ConnectedMeetingsDump, ConnectedMeetingsError>? = null
        cm.getConnectedMeetings { dump = it }
        assertTrue(TestHost.await { dump != null })
        assertEquals(listOf(red.id, blue.id), (dump as Result.Success<ConnectedMeetingsDump>).value.meetings.map { it.id })

        // Bob is moved into Red, then from Red to Blue: the host, outside both, is told of each move.
        for ((source, destination) in listOf("cm" to red.id, red.id to blue.id)) {
            // Unit marks "no callback yet", because the callback delivers null for success.
            var moved: Any? = Unit
            cm.moveParticipants(source, destination, listOf(bob.localUser.id)) { moved = it }
            assertTrue(TestHost.await { moved != Unit })
            assertNull(moved)
            // Each move must end with the pair [destination, "changed"], which means
            // onMeetingChanged reported no error.
            assertTrue(TestHost.await { changes.takeLast(2) == listOf(destination, "changed") })
            assertEquals(destination, bob.meta.meetingId)
            // The host's meetings list must show Bob as the destination's only participant.
            assertTrue(TestHost.await { cm.meetings.single { it.id == destination }.participants.map { it.id } == listOf(bob.localUser.id) })
        }

        // Deleting the rooms brings Bob back to the parent meeting.
        var deleted: Any? = Unit
        cm.deleteMeetings(listOf(red.id, blue.id)) { deleted = it }
        assertTrue(TestHost.await { deleted != Unit })
        assertNull(deleted)
        assertTrue(TestHost.await { cm.meetings.isEmpty() })
        assertTrue(TestHost.await { bob.meta.meetingId == "cm" })
        TestHost.call { done -> host.leaveRoom({ done(null) }, { done(it) }) }
    }

    /** Without the preset's alter permission a participant can neither create meetings nor move others. */
    @Test
    fun participantMayNotAlter() {
        val ann = TestHost.joined("refused", "ann")
        var created: Result<List<RtkConnectedMeeting>, ConnectedMeetingsError>? = null
        ann.connectedMeetings.createMeetings(listOf("Breakout")) { created = it }
        var moved: Any? = Unit
        ann.connectedMeetings.moveParticipants("refused", "elsewhere", listOf("bob")) { moved = it }
        // Both requests are issued before waiting, so one await covers both callbacks.
        assertTrue(TestHost.await { created != null && moved != Unit })
        // Create fails through Result.Failure, while move passes the error directly as its
        // callback value.
        assertEquals(ConnectedMeetingsError.PermissionDenied, (created as Result.Failure<*>).value)
        assertEquals(ConnectedMeetingsError.PermissionDenied, moved)
        TestHost.call { done -> ann.leaveRoom({ done(null) }, { done(it) }) }
    }
}
