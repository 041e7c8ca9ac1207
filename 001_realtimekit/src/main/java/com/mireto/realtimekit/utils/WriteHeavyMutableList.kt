/*
 * Wraps an ordinary mutable list so that every MutableList member and a set of predicate helpers
 * runs while holding one ReentrantLock, which lets several threads share the list. Each call takes
 * the lock only for its own duration, so a sequence of separate calls is not atomic as a whole.
 * replaceFirst, updateFirst and removeFirst do a search and its change in one locked step.
 * Iterators, list iterators and subList return copies taken under the lock, so changes made
 * through them never reach this list.
 */
package com.mireto.realtimekit.utils

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class WriteHeavyMutableList<T>:MutableList<T> {

    // A lock for write operations and read operations.
    private val lock = ReentrantLock()

    // Internal list to hold the data.
    private val internalList = mutableListOf<T>()

    // Thread-safe size access
    override val size: Int
        get() = lock.withLock { internalList.size }

    // Thread-safe membership check
    override fun contains(element: T): Boolean = lock.withLock { internalList.contains(element) }

    // Thread-safe batch membership check
    override fun containsAll(elements: Collection<T>): Boolean = lock.withLock {
        internalList.containsAll(elements)
    }

    // Thread-safe element access
    override fun get(index: Int): T {
        return lock.withLock {
            internalList[index]
        }
    }

    // Thread-safe index lookup
    override fun indexOf(element: T): Int {
        return lock.withLock {
            internalList.indexOf(element)
        }
    }

    // Thread-safe emptiness check
    override fun isEmpty(): Boolean {
        return lock.withLock {
            internalList.isEmpty()
        }
    }

    // Thread-safe iterator creation (returns a snapshot of the internal list)
    override fun iterator(): MutableIterator<T> {
        return lock.withLock {
            // The returned iterator reflects the list as it was at this call, and its remove()
            // edits only the copy.
            internalList.toMutableList().iterator() // Create a copy to avoid concurrent modification
        }
    }

    // Thread-safe lastIndexOf
    override fun lastIndexOf(element: T): Int {
        return lock.withLock {
            internalList.lastIndexOf(element)
        }
    }

    // Thread-safe write operations
    override fun add(element: T): Boolean {
        return lock.withLock {
            internalList.add(element)
        }
    }

    override fun add(index: Int, element: T) {
        lock.withLock {
            internalList.add(index, element)
        }
    }

    override fun addAll(index: Int, elements: Collection<T>): Boolean {
        return lock.withLock {
            internalList.addAll(index, elements)
        }
    }

    override fun addAll(elements: Collection<T>): Boolean {
        return lock.withLock {
            internalList.addAll(elements)
        }
    }

    override fun clear() {
        lock.withLock {
            internalList.clear()
        }
    }

    // Thread-safe list iterator creation (returns a snapshot of the internal list)
    override fun listIterator(): MutableListIterator<T> {
        return lock.withLock {
            internalList.toMutableList().listIterator() // Copy to avoid concurrent modification
        }
    }

    override fun listIterator(index: Int): MutableListIterator<T> {
        return lock.withLock {
            internalList.toMutableList().listIterator(index) // Copy to avoid concurrent modification
        }
    }

    override fun remove(element: T): Boolean {
        return lock.withLock {
            internalList.remove(element)
        }
    }

    override fun removeAll(elements: Collection<T>): Boolean {
        return lock.withLock {
            internalList.removeAll(elements)
        }
    }

    override fun removeAt(index: Int): T {
        return lock.withLock {
            internalList.removeAt(index)
        }
    }

    override fun retainAll(elements: Collection<T>): Boolean {
        return lock.withLock {
            internalList.retainAll(elements)
        }
    }

    override fun set(index: Int, element: T): T {
        return lock.withLock {
            internalList.set(index, element)
        }
    }

    override fun subList(fromIndex: Int, toIndex: Int): MutableList<T> {
        return lock.withLock {
            // Unlike a standard subList view, this is a detached copy, so writes to it leave this
            // list unchanged.
            internalList.subList(fromIndex, toIndex).toMutableList()
        }
    }

    // Convenience methods for safe access patterns
    fun toSafeList(): List<T> = lock.withLock {
        internalList.toList()
    }

    /**
     * The predicate runs while the lock is held, so a slow predicate stalls every other caller.
     * The lock is reentrant, so the predicate can call back into this list on the same thread
     * without blocking.
     */
    fun find(function: (T) -> Boolean): T? = lock.withLock {
        internalList.find(function)
    }

    fun filter(function: (T) -> Boolean): List<T> = lock.withLock {
        return internalList.filter(function)
    }

    fun replaceFirst(predicate: (T) -> Boolean, replacement: T): Boolean = lock.withLock {
        // The search and the write share one lock hold, so no other thread can shift the element
        // in between, as could happen with indexOf followed by set. For example, with [a, b, c]
        // and a predicate matching b, the index is 1, b is replaced and the method returns true.
        val index = internalList.indexOfFirst(predicate)
        if (index >= 0) {
            internalList[index] = replacement
            true
        } else {
            false
        }
    }

    /**
     * The transform also runs under the lock. Only the first match changes, and a null result
     * means nothing matched.
     */
    fun updateFirst(predicate: (T) -> Boolean, transform: (T) -> T): T? = lock.withLock {
        val index = internalList.indexOfFirst(predicate)
        if (index >= 0) {
            val updated = transform(internalList[index])
            internalList[index] = updated
            updated
        } else {
            null
        }
    }

    /**
     * When T is nullable, removing a null element also returns null, the same result as finding no
     * match.
     */
    fun removeFirst(predicate: (T) -> Boolean): T? = lock.withLock {
        val index = internalList.indexOfFirst(predicate)
        if (index >= 0) {
            internalList.removeAt(index)
        } else {
            null
        }
    }

    fun any(function: (T) -> Boolean): Boolean = lock.withLock {
        return internalList.any(function)
    }

    /**
     * Every element is mapped while the lock is held, so other readers and writers wait for the
     * whole pass.
     */
    fun <R> map(function: (T) -> R): List<R> = lock.withLock {
        return internalList.map(function)
    }

    fun none(function: (T) -> Boolean): Boolean = lock.withLock {
        return internalList.none(function)
    }
}
