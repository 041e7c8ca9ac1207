package com.mireto.realtimekit.example

import com.mireto.realtimekit.chat.ChatMessage
import com.mireto.realtimekit.chat.RtkChatEventListener
import com.mireto.realtimekit.chat.TextMessage
import com.mireto.realtimekit.host.TestHost
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The library's start, as an app uses it: two clients built with RealtimeKitMeetingBuilder, inited
 * and joined into one meeting; the first sends a chat message, the second receives it. Robolectric is
 * the host and TestHost plays the app's part (activities, permission prompts, the stand-in server).
 * Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class MeetingExample {
    @Test
    fun twoParticipantsChat() {
        // Both clients join the same meeting id, so they share one room on the server.
        val ann = TestHost.joined("example-meeting", "ann")
        val bob = TestHost.joined("example-meeting", "bob")
        val received = mutableListOf<ChatMessage>()
        bob.addChatEventListener(object : RtkChatEventListener {
            override fun onNewChatMessage(message: ChatMessage) { received += message }
        })

        ann.chat.sendTextMessage("Hello from Ann")
        // The result of the wait is not checked; single() below fails if no message arrived.
        TestHost.await { received.isNotEmpty() }

        println("Ann sees: " + ann.participants.joined.map { it.name })
        println("Bob sees: " + bob.participants.joined.map { it.name })
        // A message that is not a TextMessage prints null instead of throwing.
        received.forEach { println("Bob received from ${it.displayName}: ${(it as? TextMessage)?.message}") }
        assertEquals("Hello from Ann", (received.single() as TextMessage).message)

        TestHost.call { done -> ann.leaveRoom({ done(null) }, { done(it) }) }
        TestHost.call { done -> bob.leaveRoom({ done(null) }, { done(it) }) }
    }
}
