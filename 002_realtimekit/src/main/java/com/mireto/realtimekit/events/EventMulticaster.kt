package com.mireto.realtimekit.events

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Listeners are grouped by event key; every access to the map holds one lock.
 */
open class EventMulticaster<EventKeyType, EventListenerType> {
    private val listenerMap: MutableMap<EventKeyType, MutableSet<EventListenerType>> = HashMap()
    private val listenersLock = ReentrantLock()

    open fun addListener(eventKey: EventKeyType, listener: EventListenerType) {
        listenersLock.withLock {
            listenerMap.getOrPut(eventKey) { mutableSetOf() }.add(listener)
        }
    }

    open fun removeListener(eventKey: EventKeyType, listener: EventListenerType) {
        listenersLock.withLock {
            listenerMap[eventKey]?.remove(listener)
        }
    }

    open fun clearListeners(eventKey: EventKeyType) {
        listenersLock.withLock {
            listenerMap.remove(eventKey)
        }
    }

    open fun clearAll() {
        listenersLock.withLock {
            listenerMap.clear()
        }
    }

    /**
     * Copies the set under the lock and calls listeners outside it, so a listener may add or
     * remove listeners without deadlock or a concurrent modification error.
     */
    open fun multicastEvent(eventKey: EventKeyType, eventBlock: EventListenerType.() -> Unit) {
        val listeners = listenersLock.withLock {
            listenerMap[eventKey]?.toList()
        }

        listeners?.forEach { listener ->
            try {
                listener.eventBlock()
            } catch (e: Exception) {
                // a failing listener must not keep the others from being notified
            }
        }
    }


    /**
     * Copies all listeners from one event key to another.
     *
     * @param sourceEventKey The event key to copy listeners from
     * @param destinationEventKey The event key to copy listeners to
     */
    open fun copyListeners(sourceEventKey: EventKeyType, destinationEventKey: EventKeyType) {
        listenersLock.withLock {
            val sourceListeners = listenerMap[sourceEventKey]
            if (sourceListeners != null && sourceListeners.isNotEmpty()) {
                listenerMap[destinationEventKey] = sourceListeners.toMutableSet()
            }
        }
    }
}
