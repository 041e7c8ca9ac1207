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
        // holderContextId is set only once the mutex is held and cleared before it is released,
        // so it always names the coroutine that currently holds the lock.
        return mutex.withLock(owner) {
            holderContextId = currentContextId
            try {
                action()
            } finally {
                holderContextId = null
            }
        }
    }
}
