/*
 * Serializable model of a view with two required, mutable strings: url and suggestedPosition.
 */
package com.mireto.realtimekit.network.models

import kotlinx.serialization.Serializable

@Serializable
internal data class PluginView(
    var url: String,
    var suggestedPosition: String,
)
