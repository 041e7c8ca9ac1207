package com.mireto.realtimekit.events

/**
 * Marker interface for event listeners that can be registered through [PublicAPIEmitter].
 *
 * [InternalEvents] extends [EventListener] directly, so it is not accepted
 * by [PublicAPIEmitter] at the type level.
 */
interface ExternalEventListener : EventListener
