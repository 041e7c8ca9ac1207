/*
 * Empty marker type that bounds the listeners EventEmitter accepts.
 */
package com.mireto.realtimekit.events

interface EventListener
