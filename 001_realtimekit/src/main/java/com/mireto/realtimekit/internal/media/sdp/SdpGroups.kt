/*
 * Holds a group type string and its mids string, compared by value.
 */
package com.mireto.realtimekit.internal.media.sdp

data class SdpGroups(val type: String, val mids: String)
