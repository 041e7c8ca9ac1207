/*
 * Checks MessageRateLimiter's window. With a limit of 2 per 60 seconds, two checks pass, and the
 * third check and any during the cooldown report LimitBreached. The resulting ChatTextError
 * formats the limit into its message.
 */
package com.mireto.realtimekit.chat

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Under Robolectric: with android-all on the classpath, the Kotlin runtime reads android.os.Build.
@RunWith(RobolectricTestRunner::class)
class MessageRateLimiterTest {
    @Test
    fun refusesMessagesPastTheLimitUntilTheWindowEnds() {
        val limiter = MessageRateLimiter()
        limiter.setRateLimit(2, 60)

        assertEquals(MessageRateLimiter.RateLimitCheckResult.Allowed, limiter.checkRateLimit())
        assertEquals(MessageRateLimiter.RateLimitCheckResult.Allowed, limiter.checkRateLimit())
        val breached = limiter.checkRateLimit() as MessageRateLimiter.RateLimitCheckResult.LimitBreached
        // The range tolerates a second or two passing between setRateLimit and the breaching
        // check.
        assertTrue(breached.secondsUntilReset in 58..60)
        // during the cooldown every further message is refused as well
        assertTrue(limiter.checkRateLimit() is MessageRateLimiter.RateLimitCheckResult.LimitBreached)

        // getRateLimit supplies the 2 and 60 that appear in the message text.
        val error = ChatTextError.RateLimitBreached(limiter.getRateLimit(), breached.secondsUntilReset)
        assertEquals("Rate limit of 2 messages per 60 seconds reached.", error.message)
        assertEquals(ChatErrorUtils.ERR_CODE_RATE_LIMIT_BREACHED, error.code)
    }
}
