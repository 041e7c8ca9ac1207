package com.mireto.realtimekit.internal.media.sdp

/**
 * ## Session Uri (`u`)
 *
 * The session URI field (denoted here by the u attribute) is one of the SDP lines that have no
 * structured format. It denotes a URI for additional information about the session.
 */
@JvmInline
public value class SdpUri(public val value: String)
