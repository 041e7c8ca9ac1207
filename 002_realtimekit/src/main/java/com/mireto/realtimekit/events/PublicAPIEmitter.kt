package com.mireto.realtimekit.events

/**
 * Base of the public feature objects' listener API; each call goes straight to the wrapped
 * EventEmitter.
 */
abstract class PublicAPIEmitter<T : ExternalEventListener> {
    internal abstract val emitterSuperClass: EventEmitter<T>

    fun addListener(listener: T) {
        emitterSuperClass.addListener(listener)
    }

    fun removeListener(listener: T) {
        emitterSuperClass.removeListener(listener)
    }

    fun addMainThreadListener(listener: T) {
        emitterSuperClass.addMainThreadListener(listener)
    }

    fun removeMainThreadListener(listener: T) {
        emitterSuperClass.removeMainThreadListener(listener)
    }


}
