/*
 * Holds a crypto entry with value equality across all four fields; sessionConfig may be null.
 */
package com.mireto.realtimekit.internal.media.sdp

data class SdpCrypto(
    val id: Long,
    val suite: String,
    val config: String,
    val sessionConfig: String?
)
