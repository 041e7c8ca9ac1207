/*
 * Keeps two listener sets and mutates them in coroutines launched on one single-threaded scope, so
 * additions and removals run in call order. emitEvent blocks its caller until the serial thread
 * has invoked the callback on each plain listener. It then posts the same callback for each
 * main-thread listener to the main dispatcher without waiting. A thread-local flag lets an emit
 * made from inside a listener dispatch directly rather than block.
 */
package com.mireto.realtimekit.events

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext
import kotlinx.coroutines.runBlocking

/**
 * A generic event emitter for SDK.
 *
 * It runs all listener operations on a single serial thread. Events are emitted synchronously
 * on that thread; main thread listeners are invoked on the main dispatcher.
 *
 */
open class EventEmitter<T : EventListener> {
    private val listeners = mutableSetOf<T>()
    private val listenersMainThread = mutableSetOf<T>()
    private val serialScope = CoroutineScope(newSingleThreadContext("GenericEmitter"))
    /**
     * Set to true on the serial thread for the span of a blocking dispatch, which lets a nested
     * emitEvent see that it is already there.
     */
    private val onSerialThread = ThreadLocal<Boolean>()

    /**
     * The merge is queued like any registration, so the copied listeners receive nothing until the
     * serial thread has run it.
     */
    internal fun copy(e: EventEmitter<T>) {
        serialScope.launch {
            listeners.addAll(e.listeners)
            listenersMainThread.addAll(e.listenersMainThread)
        }
    }

    /**
     * Returns at once; an emitEvent issued later is queued on the same single thread behind this
     * add.
     */
    fun addListener(listener: T) {
        serialScope.launch {
            listeners.add(listener)
        }
    }

    fun removeListener(listener: T) {
        serialScope.launch {
            listeners.remove(listener)
        }
    }

    fun dispose() {
        listeners.clear()
        listenersMainThread.clear()
    }

    fun addMainThreadListener(listener: T) {
        serialScope.launch {
            listenersMainThread.add(listener)
        }
    }

    fun removeMainThreadListener(listener: T) {
        serialScope.launch {
            listenersMainThread.remove(listener)
        }
    }

    open fun emitEvent(event: (T) -> Unit) {
        // A listener emitting again is already on the serial thread, and blocking here would wait
        // on that same busy thread.
        if (onSerialThread.get() == true) {
            dispatchEvent(event)
            return
        }
        runBlocking(serialScope.coroutineContext) {
            onSerialThread.set(true)
            try {
                dispatchEvent(event)
            } finally {
                onSerialThread.set(false)
            }
        }
    }

    private fun dispatchEvent(event: (T) -> Unit) {
        listeners.forEach(event)
        // Main-thread listeners are only posted, so emitEvent does not wait for them to run.
        val mainScope = CoroutineScope(Dispatchers.Main)
        listenersMainThread.forEach { mainScope.launch { event(it) } }
    }
}
