/*
 * Wraps a MutableList behind one ReentrantLock, so each single read or write is atomic across
 * threads. Iteration goes through copies, so removing through an iterator leaves the stored list
 * unchanged. The extra query helpers run their lambda while holding the lock, which blocks all
 * other callers until it returns. A check followed by another call, such as size then get, is not
 * atomic as a pair.
 */
package com.mireto.realtimekit.utils

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class WriteHeavyMutableList<T> : MutableList<T> {

  /**
   * Reentrant, so a lambda given to find or filter can call back into this list on the same thread
   * without deadlocking.
   */
  private val lock = ReentrantLock()
  private val internalList = mutableListOf<T>()

  override val size: Int
    get() = lock.withLock { internalList.size }

  override operator fun contains(element: T): Boolean = lock.withLock { internalList.contains(element) }

  override fun containsAll(elements: Collection<T>): Boolean = lock.withLock { internalList.containsAll(elements) }

  override operator fun get(index: Int): T = lock.withLock { internalList[index] }

  override fun indexOf(element: T): Int = lock.withLock { internalList.indexOf(element) }

  override fun isEmpty(): Boolean = lock.withLock { internalList.isEmpty() }

  // Iterators and sub-lists work on a snapshot copy taken under the lock.
  override fun iterator(): MutableIterator<T> = lock.withLock { internalList.toMutableList().iterator() }

  override fun lastIndexOf(element: T): Int = lock.withLock { internalList.lastIndexOf(element) }

  override fun add(element: T): Boolean = lock.withLock { internalList.add(element) }

  override fun add(index: Int, element: T) = lock.withLock {
    internalList.add(index, element)
  }

  override fun addAll(index: Int, elements: Collection<T>): Boolean = lock.withLock { internalList.addAll(index, elements) }

  override fun addAll(elements: Collection<T>): Boolean = lock.withLock { internalList.addAll(elements) }

  override fun clear() = lock.withLock { internalList.clear() }

  override fun listIterator(): MutableListIterator<T> = lock.withLock { internalList.toMutableList().listIterator() }

  override fun listIterator(index: Int): MutableListIterator<T> = lock.withLock {
    internalList.toMutableList().listIterator(index)
  }

  /**
   * Removes only the first equal element and returns false if none matches.
   */
  override fun remove(element: T): Boolean = lock.withLock { internalList.remove(element) }

  override fun removeAll(elements: Collection<T>): Boolean = lock.withLock { internalList.removeAll(elements) }

  override fun removeAt(index: Int): T = lock.withLock { internalList.removeAt(index) }

  override fun retainAll(elements: Collection<T>): Boolean = lock.withLock {
    internalList.retainAll(elements)
  }

  override operator fun set(index: Int, element: T): T = lock.withLock { internalList.set(index, element) }

  /**
   * Indices are checked against the size at call time; out-of-range values throw
   * IndexOutOfBoundsException.
   */
  override fun subList(fromIndex: Int, toIndex: Int): MutableList<T> = lock.withLock {
    internalList.subList(fromIndex, toIndex).toMutableList()
  }

  /**
   * Returns a read-only copy that callers can iterate while other threads keep writing.
   */
  fun toSafeList(): List<T> = lock.withLock { internalList.toList() }

  /**
   * Returns the first match or null.
   */
  fun find(function: (T) -> Boolean): T? = lock.withLock { internalList.find { function(it) } }

  fun filter(function: (T) -> Boolean): List<T> = lock.withLock { internalList.filter { function(it) } }

  fun any(function: (T) -> Boolean): Boolean = lock.withLock { internalList.any { function(it) } }

  fun <R> map(function: (T) -> R): List<R> = lock.withLock { internalList.map { function(it) } }

  fun none(function: (T) -> Boolean): Boolean = lock.withLock { internalList.none { function(it) } }
}
