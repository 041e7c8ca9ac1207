/*
 * Two clients join one meeting and ann broadcasts. bob's listener collects each type and payload
 * in order. The result is checked once for a plain room broadcast and once for the overload that
 * names target meetings.
 */
package com.mireto.realtimekit.participants

import com.mireto.realtimekit.host.TestHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A custom broadcast reaches the others' onNewBroadcastMessage with its type and payload. */
@RunWith(RobolectricTestRunner::class)
class BroadcastJobTest {
    @Test
    fun broadcastToRoomAndToMeetings() {
        val ann = TestHost.joined("broadcast", "ann")
        val bob = TestHost.joined("broadcast", "bob")
        // Each side must see the other before the listener is added and the first message is sent.
        check(TestHost.await { ann.participants.joined.size == 1 && bob.participants.joined.size == 1 })
        val received = mutableListOf<Pair<String, Map<String, Any>>>()
        bob.addParticipantsEventListener(object : RtkParticipantsEventListener {
            override fun onNewBroadcastMessage(type: String, payload: Map<String, Any>) { received += type to payload }
        })

        ann.participants.broadcastMessage("hand", mapOf("raised" to true, "by" to "ann", "at" to 1765000000123L))
        assertTrue(TestHost.await { received.size == 1 })
        assertEquals("hand" to mapOf("raised" to true, "by" to "ann", "at" to 1765000000123L), received[0])

        ann.participants.broadcastMessage("note", listOf("broadcast"), mapOf("n" to 2))
        assertTrue(TestHost.await { received.size == 2 })
        assertEquals("note", received[1].first)
        // The value is read through Number, so the check holds whatever numeric type the payload
        // brings back.
        assertEquals(2, (received[1].second["n"] as Number).toInt())
    }
}
