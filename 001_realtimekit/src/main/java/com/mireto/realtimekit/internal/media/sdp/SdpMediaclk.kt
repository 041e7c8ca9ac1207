/*
 * Holds one string, id; equality and copy come from data class.
 */
package com.mireto.realtimekit.internal.media.sdp

data class SdpMediaclk(val id: String)
