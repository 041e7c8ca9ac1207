/*
 * Pairs a fingerprint type string with its hash string; equality compares both.
 */
package com.mireto.realtimekit.internal.media.sdp

data class SdpFingerprint(
    val type:String,
    val hash:String
)
