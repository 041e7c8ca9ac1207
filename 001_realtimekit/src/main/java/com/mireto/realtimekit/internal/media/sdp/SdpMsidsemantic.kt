/*
 * Pairs a semantic string with a token string, compared by value as a data class.
 */
package com.mireto.realtimekit.internal.media.sdp

data class SdpMsidsemantic(val semantic: String, val token: String)
