/*
 * Holds one SSRC id with an optional attribute name and value; the value is visible only inside
 * this module.
 */
package com.mireto.realtimekit.internal.media.sdp

public data class SdpSsrcs(val id: String, val attribute: String?, internal val value: String?)
