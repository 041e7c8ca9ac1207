/*
 * Serializable model with a required include string array and an exclude array that may be null.
 */
package com.mireto.realtimekit.network.models

import kotlinx.serialization.Serializable

@Serializable
internal data class PluginFiles(
    val include: Array<String>,
    val exclude: Array<String>?,
)
