/*
 * Groups six origin fields, with session id and version held as Long.
 */
package com.mireto.realtimekit.internal.media.sdp

data class SdpOrigin(
    val username: String,
    val sessionId: Long,
    val sessionVersion: Long,
    val netType: String,
    val ipVer: Long,
    val address: String,
)
