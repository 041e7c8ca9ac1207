/*
 * Gives a producer's string identifier its own type, distinct from plain strings.
 */
package com.mireto.realtimekit.internal.media.webrtc.producer

@JvmInline
public value class ProducerId(
    val value: String,
)
