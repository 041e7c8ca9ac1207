package com.mireto.realtimekit

import android.app.Activity
import com.mireto.realtimekit.errors.MeetingError
import com.mireto.realtimekit.models.RtkMeetingInfo
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RealtimeKitClientInitTest {
    @Before
    fun setUp() = Dispatchers.setMain(UnconfinedTestDispatcher())

    @After
    fun tearDown() = Dispatchers.resetMain()

    @Test
    fun initWithAnUnreadableTokenFailsWithInvalidAuthToken() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val client = RealtimeKitMeetingBuilder.build(activity)
        val failure = CompletableDeferred<MeetingError>()

        client.init(RtkMeetingInfo("not-a-jwt", baseDomain = "meet.test"), { failure.cancel() }, { failure.complete(it) })

        val error = runBlocking { withTimeout(10_000) { failure.await() } }
        assertTrue(error is MeetingError.InvalidAuthToken)
    }
}
