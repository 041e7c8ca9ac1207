/*
 * Wraps one string in a typed value class, normally unboxed at runtime.
 */
package com.mireto.realtimekit.internal.media.sdp

@JvmInline
value class SdpRemotecandidates(val value: String)
