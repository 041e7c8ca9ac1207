/*
 * Wraps a phone string in its own type, normally unboxed at runtime.
 */
package com.mireto.realtimekit.internal.media.sdp

@JvmInline
value class SdpPhone(val value: String)
