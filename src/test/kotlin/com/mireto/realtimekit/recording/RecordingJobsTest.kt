/*
 * Drives the recording controls as a host and checks the exact order of state changes that each
 * client is told through its listener. Every action goes through step, which waits for both the
 * callback result and the client's resulting state, so an action only starts once the one before
 * it has settled. The host is told of the intermediate states its own requests pass through, while
 * the other participant is told only of settled ones.
 */
package com.mireto.realtimekit.recording

import com.mireto.realtimekit.RealtimeKitClient
import com.mireto.realtimekit.host.TestHost
import com.mireto.realtimekit.recording.RecordingState.IDLE
import com.mireto.realtimekit.recording.RecordingState.PAUSED
import com.mireto.realtimekit.recording.RecordingState.RECORDING
import com.mireto.realtimekit.recording.RecordingState.STARTING
import com.mireto.realtimekit.recording.RecordingState.STOPPING
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A host records a meeting; the states reach the host and the other participants. */
@RunWith(RobolectricTestRunner::class)
class RecordingJobsTest {
    /**
     * Records each (old, new) pair from the moment it is called, so it must be attached before the
     * first action.
     */
    private fun changes(client: RealtimeKitClient) = mutableListOf<Pair<RecordingState, RecordingState>>().also { list ->
        client.addRecordingEventListener(object : RtkRecordingEventListener {
            override fun onRecordingStateChanged(oldState: RecordingState, newState: RecordingState) { list += oldState to newState }
        })
    }

    /** Runs [action] and waits for its result and for [client]'s recording to reach [state]. */
    private fun step(client: RealtimeKitClient, state: RecordingState, action: ((RecordingError?) -> Unit) -> Unit): RecordingError? {
        val results = mutableListOf<RecordingError?>()
        action { results += it }
        // Both conditions must hold together; single() then fails if the callback ran more than
        // once.
        check(TestHost.await { results.isNotEmpty() && client.recording.recordingState == state }) { "not $state" }
        return results.single()
    }

    @Test
    fun startPauseResumeStopChangeTheStateInOrder() {
        val host = TestHost.joined("recording", "ann", "host")
        val bob = TestHost.joined("recording", "bob")
        val hostSaw = changes(host)
        val bobSaw = changes(bob)

        // bob joined without a preset argument, is refused, and his recording stays IDLE.
        assertEquals(RecordingError.PermissionDenied, step(bob, IDLE) { bob.recording.start(it) })
        assertEquals(null, step(host, RECORDING) { host.recording.start(it) })
        // A second start while recording is refused and leaves the recording as it is.
        assertTrue(step(host, RECORDING) { host.recording.start(it) } is RecordingError.OperationFailed)
        assertEquals(null, step(host, PAUSED) { host.recording.pause(it) })
        assertEquals(null, step(host, RECORDING) { host.recording.resume(it) })
        assertEquals(null, step(host, IDLE) { host.recording.stop(it) })

        // Eight pairs: start adds two, pause goes through STOPPING to PAUSED, resume goes through
        // STARTING back to RECORDING, and stop adds two; the refused second start adds none.
        assertEquals(listOf(IDLE to STARTING, STARTING to RECORDING, RECORDING to STOPPING, STOPPING to PAUSED,
            PAUSED to STARTING, STARTING to RECORDING, RECORDING to STOPPING, STOPPING to IDLE), hostSaw)
        // bob's changes come later than the host's own, so this waits for all four before
        // comparing; the wait's result is not asserted.
        TestHost.await { bobSaw.size == 4 }
        assertEquals(listOf(IDLE to RECORDING, RECORDING to PAUSED, PAUSED to RECORDING, RECORDING to IDLE), bobSaw)
    }
}
