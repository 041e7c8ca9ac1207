/*
 * Sets the meeting title on the test server before Ann joins, then reads the meta she receives.
 * The server then patches public chat for two users in turn, and only Ann's patch may reach her
 * self listener. The test ends by leaving the room, without checking the result.
 */
package com.mireto.realtimekit.meta

import com.mireto.realtimekit.host.TestHost
import com.mireto.realtimekit.models.RtkMeetingType
import com.mireto.realtimekit.network.info.SelfPermissions
import com.mireto.realtimekit.self.RtkSelfEventListener
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The meeting's meta after join, and a preset patch from the server reaching the self listener
 *  (a patch for another user is not taken as one's own). */
@RunWith(RobolectricTestRunner::class)
class MetaJobsTest {
    @Test
    fun metaAndPermissionsUpdate() {
        // The title is set before the join so that it is already in what Ann receives.
        TestHost.server.meeting("meta").title = "Weekly sync"
        val ann = TestHost.joined("meta", "ann")
        assertEquals("meta", ann.meta.meetingId)
        assertEquals("Weekly sync", ann.meta.meetingTitle)
        assertEquals(RtkMeetingType.GROUP_CALL, ann.meta.meetingType)
        // The start timestamp must parse as an ISO-8601 instant within a minute of the test's
        // clock, which tolerates the time the join takes.
        assertTrue(Math.abs(Instant.parse(ann.meta.meetingStartedTimestamp).toEpochMilli() - System.currentTimeMillis()) < 60_000)

        val updates = mutableListOf<SelfPermissions>()
        ann.addSelfEventListener(object : RtkSelfEventListener {
            override fun onPermissionsUpdated(permission: SelfPermissions) { updates += permission }
        })
        // runBlocking waits for both patches, sent in this order, before the test starts waiting
        // for updates.
        runBlocking {
            TestHost.server.meeting("meta").patchPublicChat("someone-else", canSend = false, text = false, files = false)
            TestHost.server.meeting("meta").patchPublicChat("ann", canSend = true, text = true, files = false)
        }
        assertTrue(TestHost.await { updates.isNotEmpty() })
        // single() fails if the patch for someone-else was also taken as Ann's own.
        assertTrue(updates.single().chat.canSend)
        assertFalse(updates.single().chat.canSendFiles)
        // The local user's stored permissions agree with the patch, not only the value the
        // listener was given.
        assertFalse(ann.localUser.permissions.chat.canSendFiles)
        TestHost.call { done -> ann.leaveRoom({ done(null) }, { done(it) }) }
    }
}
