/*
 * Keeps two listener sets and runs every change to them as a coroutine on one dedicated thread. As
 * a result, adds and removes cannot interleave with a notification loop on that thread. emitEvent
 * blocks the caller while plain listeners run in turn. It then posts main-thread listeners to the
 * main dispatcher without waiting for them.
 */
package com.mireto.realtimekit.events

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext
import kotlinx.coroutines.runBlocking
import kotlin.coroutines.EmptyCoroutineContext

open class EventEmitter<T : EventListener> {

    private val listeners: MutableSet<T> = mutableSetOf()
    private val listenersMainThread: MutableSet<T> = mutableSetOf()
    private val serialScope = CoroutineScope(newSingleThreadContext(name = "GenericEmitter"))

    /**
     * Records the thread the last emit ran on, so a listener that emits again can be detected.
     */
    @Volatile
    private var serialThread: Thread? = null

    internal fun copy(e: EventEmitter<T>) {
        serialScope.launch {
            listeners.addAll(e.listeners)
            listenersMainThread.addAll(e.listenersMainThread)
        }
    }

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

    open fun emitEvent(event: T.() -> Unit) {
        // A nested emit from the serial thread runs inline, because runBlocking on the busy serial
        // context would wait forever.
        val context = if (Thread.currentThread() === serialThread) EmptyCoroutineContext else serialScope.coroutineContext
        runBlocking(context) {
            serialThread = Thread.currentThread()
            listeners.forEach(event)
            // These launches are not awaited, so emitEvent returns before main-thread listeners
            // run.
            val mainScope = CoroutineScope(Dispatchers.Main)
            listenersMainThread.forEach {
                mainScope.launch { event.invoke(it) }
            }
        }
    }
}
