/*
 * Requires a port; network type, IP version and address may each be null.
 */
package com.mireto.realtimekit.internal.media.sdp

data class SdpRtcp(val port: Long, val netType: String?, val ipVer: Long?, val address: String?)
