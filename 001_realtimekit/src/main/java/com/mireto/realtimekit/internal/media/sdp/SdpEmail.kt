/*
 * Inline wrapper keeping an email string private behind its own distinct type.
 */
package com.mireto.realtimekit.internal.media.sdp

@JvmInline
value class SdpEmail(private val value: String)
