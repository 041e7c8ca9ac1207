/*
 * Serializable model holding a nullable list of organization strings, nested by the wrapper.
 */
package com.mireto.realtimekit.network.models

import kotlinx.serialization.Serializable

@Serializable
data class FeaturesOrganizationModel(
    val organization: List<String>?
)
