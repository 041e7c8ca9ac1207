/*
 * Holds id and direction; params may be left out and then defaults to null.
 */
package com.mireto.realtimekit.internal.media.sdp

data class SdpRids(val id: String, val direction: String, val params: String? = null)
