/*
 * Serializable model of optional feature settings: one wrapper and a list of wrappers.
 */
package com.mireto.realtimekit.network.models

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

@Serializable
data class FeaturesData(

    @JsonNames("logrocket")
    val logrocket: FeaturesOrganizationModelWrapper?,

    @JsonNames("lr2")
    val newCallstatsOrganization: List<FeaturesOrganizationModelWrapper>?
)
