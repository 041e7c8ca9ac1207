package com.mireto.realtimekit.utils

import com.mireto.realtimekit.observability.RtkLogger
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DeadlockDetectingMutex {
    @JvmField
    val mutex = Mutex()

    @JvmField
    @Volatile
    var holderContextId: Int? = null

    suspend inline fun <T> withLock(owner: Any? = null, action: () -> T): T {
        // The coroutine context's hash identifies the current lock holder.
        val currentContextId = currentCoroutineContext().hashCode()

        // Mutex is not reentrant, so a nested call from the same coroutine context would suspend
        // forever; fail fast instead.
        if (holderContextId == currentContextId) {
            val message =
                "Deadlock detected: Attempting to acquire lock that is already held by this coroutine. " +
                    "This will cause a deadlock. Check your call stack for nested withLock calls."
            val exception = IllegalStateException(message)
            RtkLogger.error(message, exception)
            throw exception
        }

        // Set only once the mutex is held and cleared in finally before it is released, so a
        // waiting coroutine never overwrites the holder and an exception from action does not
        // leave a stale one.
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
