package com.mireto.realtimekit.utils

import com.mireto.realtimekit.observability.RtkLogger
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.sync.withLock

/**
 * Thread-safe map wrapper that ensures all operations are performed atomically.
 * Includes deadlock detection to catch nested withLock calls in the same coroutine.
 */
internal class SynchronizedMap<K, V> {
    private val mutex = DeadlockDetectingMutex()
    private val map = mutableMapOf<K, V>()

    suspend fun <R> withLock(block: suspend (MutableMap<K, V>) -> R): R {
        // Fail fast if deadlock detected
        val currentContextId = coroutineContext.hashCode()
        // Identity is the coroutine context hash, so a nested call from the same context throws
        // here instead of suspending forever on the non-reentrant mutex.
        if (mutex.holderContextId == currentContextId) {
            val errorMsg = "Deadlock detected: Attempting to acquire lock that is already held by this coroutine. " +
                    "This will cause a deadlock. Check your call stack for nested withLock calls."
            val exception = IllegalStateException(errorMsg)
            RtkLogger.error(errorMsg, exception)
            throw exception
        }

        // Use try-finally to ensure we clean up the holder ID after releasing the mutex
        mutex.holderContextId = currentContextId
        try {
            mutex.mutex.withLock {
                // Execute block while holding the lock to prevent race conditions
                return block(map)
            }
        } finally {
            // Cleared even when block throws, so a later call from the same context is not
            // reported as a deadlock.
            mutex.holderContextId = null
        }
    }
}
