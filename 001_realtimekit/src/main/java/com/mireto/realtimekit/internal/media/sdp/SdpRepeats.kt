/*
 * Keeps the repeats value as one unparsed string inside a value class.
 */
package com.mireto.realtimekit.internal.media.sdp

@JvmInline
value class SdpRepeats(val value: String)
