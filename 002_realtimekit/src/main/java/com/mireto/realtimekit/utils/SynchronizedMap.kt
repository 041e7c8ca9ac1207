/*
 * Guards a private mutable map with a suspending mutex, so callers reach it only inside withLock.
 */
package com.mireto.realtimekit.utils

class SynchronizedMap<K, V> {
    private val mutex = DeadlockDetectingMutex()
    private val map = mutableMapOf<K, V>()
    
    suspend fun <R> withLock(block: suspend MutableMap<K, V>.() -> R): R {
        return mutex.withLock {
            block(map)
        }
    }
}
