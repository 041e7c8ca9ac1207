package com.mireto.realtimekit.events

/**
 * Sealed so the public listener API stays limited to known subclasses; each call goes straight to
 * the wrapped EventEmitter.
 */
sealed class PublicAPIEmitter<T : ExternalEventListener> {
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
