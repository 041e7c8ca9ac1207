/*
 * Holds three nullable host, relay and reflexive flags, serializable through
 * kotlinx.serialization.
 */
package com.mireto.realtimekit.internal.callstats.models

import kotlinx.serialization.Serializable

@Serializable
internal data class IceConnectivity(
    val host: Boolean?,
    val relay: Boolean?,
    val reflexive: Boolean?
) {
    companion object;
}
