/*
 * Serializable envelope around the organization model plus an optional config string.
 */
package com.mireto.realtimekit.network.models

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

@Serializable
data class FeaturesOrganizationModelWrapper(
    @JsonNames("if") val wrapper: FeaturesOrganizationModel?,
    @JsonNames("config") val config: String? = null
)
