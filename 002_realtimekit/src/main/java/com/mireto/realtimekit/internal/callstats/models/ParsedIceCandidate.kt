/*
 * Holds one ICE candidate's type, protocol and address as plain strings.
 */
package com.mireto.realtimekit.internal.callstats.models

data class ParsedIceCandidate(
    val type: String,
    val protocol: String,
    val address: String,
)
