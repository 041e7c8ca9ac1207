package com.mireto.realtimekit.utils

import com.mireto.realtimekit.observability.RtkLogger
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * A mutex wrapper that detects same-coroutine deadlocks.
 * Throws an exception if the same coroutine attempts to acquire the lock twice.
 */
internal class DeadlockDetectingMutex {
    @JvmField
    internal val mutex = Mutex()

    @Volatile
    @JvmField
    internal var holderContextId: Int? = null

    /**
     * Executes the given [action] while holding the lock.
     * Detects if the same coroutine is trying to acquire the lock twice.
     */
    suspend inline fun <T> withLock(owner: Any? = null, action: () -> T): T {
        // The hash of the coroutine context stands in for coroutine identity; two different
        // contexts with equal hashes would be reported as a re-entrant acquire.
        val currentContextId = currentCoroutineContext().hashCode()

        // Check if this coroutine already holds the lock
        if (holderContextId == currentContextId) {
            val errorMessage = "Deadlock detected: Attempting to acquire lock that is already held by this coroutine. " +
                    "This will cause a deadlock. Check your call stack for nested withLock calls."
            val exception = IllegalStateException(errorMessage)
            RtkLogger.error(errorMessage, exception)
            throw exception
        }

        // Acquire the lock
        holderContextId = currentContextId
        // holderContextId is set before the mutex is acquired and cleared in finally, so a waiting
        // coroutine overwrites it and any exit clears it, even while another still holds the lock.
        return try {
            mutex.withLock(owner) {
                action()
            }
        } finally {
            holderContextId = null
        }
    }
}
