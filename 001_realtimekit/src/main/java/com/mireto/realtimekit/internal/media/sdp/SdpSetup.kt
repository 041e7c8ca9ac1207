/*
 * Wraps a single string in a value class, compared by that string alone.
 */
package com.mireto.realtimekit.internal.media.sdp

@JvmInline
value class SdpSetup(val value: String)
