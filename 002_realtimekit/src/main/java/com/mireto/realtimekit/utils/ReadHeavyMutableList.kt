/*
 * Implements a MutableList on top of a CopyOnWriteArrayList. Every read goes straight to the
 * backing list without locking, while every mutating call takes one ReentrantLock, so writers run
 * one at a time. Writes replace the backing array instead of changing it in place, so readers
 * never block and see either the old or the new contents. Iterators work on a snapshot, subList
 * hands back a copy, and toSafeList hands back the live list.
 */
package com.mireto.realtimekit.utils

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal class ReadHeavyMutableList<T> : MutableList<T> {
    private val lock = ReentrantLock()
    private var internalList: CopyOnWriteArrayList<T> = CopyOnWriteArrayList()

    override val size: Int
        get() = internalList.size

    override fun containsAll(elements: Collection<T>): Boolean = internalList.containsAll(elements)

    override fun contains(element: T): Boolean = internalList.contains(element)

    override fun get(index: Int): T = internalList[index]

    override fun indexOf(element: T): Int = internalList.indexOf(element)

    override fun isEmpty(): Boolean = internalList.isEmpty()

    /**
     * This is the backing list's snapshot iterator: it does not see later writes, and calling
     * remove on it throws UnsupportedOperationException.
     */
    override fun iterator(): MutableIterator<T> = internalList.iterator()

    override fun listIterator(): MutableListIterator<T> = internalList.listIterator()

    override fun listIterator(index: Int): MutableListIterator<T> = internalList.listIterator(index)

    override fun lastIndexOf(element: T): Int = internalList.lastIndexOf(element)

    override fun add(element: T): Boolean =
        lock.withLock {
            return internalList.add(element)
        }

    override fun add(
        index: Int,
        element: T,
    ) = lock.withLock {
        internalList.add(index, element)
    }

    override fun addAll(
        index: Int,
        elements: Collection<T>,
    ): Boolean =
        lock.withLock {
            return internalList.addAll(index, elements)
        }

    override fun addAll(elements: Collection<T>): Boolean =
        lock.withLock {
            return internalList.addAll(elements)
        }

    override fun clear() =
        lock.withLock {
            internalList.clear()
        }

    override fun remove(element: T): Boolean =
        lock.withLock {
            return internalList.remove(element)
        }

    override fun removeAll(elements: Collection<T>): Boolean =
        lock.withLock {
            // The argument is copied into a Set first, so each membership test during removal is a
            // hash lookup instead of a scan.
            return internalList.removeAll(elements.toSet())
        }

    fun removeAll(predicate: (T) -> Boolean): Boolean =
        lock.withLock {
            // removeIf replaces the backing array in one write, so a lock-free reader sees either
            // the old or the new contents; if nothing matches, the list is left untouched and
            // false is returned.
            return internalList.removeIf(predicate)
        }

    override fun removeAt(index: Int): T =
        lock.withLock {
            return internalList.removeAt(index)
        }

    override fun retainAll(elements: Collection<T>): Boolean =
        lock.withLock {
            return internalList.retainAll(elements.toSet())
        }

    override fun set(
        index: Int,
        element: T,
    ): T =
        lock.withLock {
            return internalList.set(index, element)
        }

    override fun subList(
        fromIndex: Int,
        toIndex: Int,
    ): MutableList<T> = internalList.subList(fromIndex, toIndex).toMutableList()

    /**
     * Exposes the live backing list typed as read-only, so it reflects later writes, unlike the
     * copy from subList.
     */
    fun toSafeList(): List<T> = internalList
}
