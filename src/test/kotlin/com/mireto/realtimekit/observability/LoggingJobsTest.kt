/*
 * Captures stdout while a client with logging at Warn inits, names the UI kit, joins and leaves,
 * in that order. It then checks the log batches the test server received and the lines printed.
 */
package com.mireto.realtimekit.observability

import com.mireto.realtimekit.host.TestHost
import com.mireto.realtimekit.models.RtkMeetingInfo
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * With logging on and the UI kit named, the client's logs reach the log endpoint on leave;
 * the severity given sets what is printed (the code uploads every severity).
 */
@RunWith(RobolectricTestRunner::class)
class LoggingJobsTest {
    @Test
    fun logsReachServerOnLeave() {
        val printed = ByteArrayOutputStream()
        val out = System.out
        // autoflush is on, so each printed line reaches the buffer.
        System.setOut(PrintStream(printed, true))
        try {
            val ann = TestHost.client()
            ann.enableLogging(true, LogSeverity.Warn)
            check(TestHost.call { done -> ann.init(RtkMeetingInfo(TestHost.token("logged-meeting", "ann"), baseDomain = TestHost.server.baseDomain), { done(null) }, { done(it) }) } == null)
            ann.setUiKitInfo("test-ui-kit", "9.9.9")
            check(TestHost.call { done -> ann.joinRoom({ done(null) }, { done(it) }) } == null)
            TestHost.call { done -> ann.leaveRoom({ done(null) }, { done(it) }) }
        } finally {
            // The real stdout is restored even if init or join fails.
            System.setOut(out)
        }
        // The server in TestHost is shared by every test in the process, so batches are picked out
        // by this meeting's id.
        val batches = TestHost.server.logs.filter { "logged-meeting" in it }
        // The failure message shows the first 2000 characters of the matching batches.
        assertTrue(batches.toString().take(2000), batches.any { "test-ui-kit" in it && "mobile-core" in it && "\"Controller.leaveRoom\"" in it })
        val lines = printed.toString().lines().filter { it.startsWith("RTKitLog:: ") }
        // At Warn severity an Error line is printed, while Info and Debug lines are not.
        assertTrue(lines.any { it.startsWith("RTKitLog:: Error") })
        assertTrue(lines.none { it.startsWith("RTKitLog:: Info") || it.startsWith("RTKitLog:: Debug") })
    }
}
