/*
 * Holds one Long, readable only inside this module because it is internal.
 */
package com.mireto.realtimekit.internal.media.sdp

data class SdpMaxmessagesize(internal val value: Long)
