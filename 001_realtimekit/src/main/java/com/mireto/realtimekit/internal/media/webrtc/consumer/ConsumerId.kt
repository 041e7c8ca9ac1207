/*
 * An inline wrapper that keeps consumer ids apart from other strings.
 */
package com.mireto.realtimekit.internal.media.webrtc.consumer

@JvmInline
value class ConsumerId(val value: String)
