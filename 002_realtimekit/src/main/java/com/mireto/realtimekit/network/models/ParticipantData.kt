/*
 * Models one participant's identity and profile for kotlinx.serialization; name and picture may be
 * absent and default to null.
 */
package com.mireto.realtimekit.network.models

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * When decoding, customParticipantId also matches the keys custom_participant_id and
 * clientSpecificId, and organizationId also matches organization_id.
 */
@Serializable
data class ParticipantData(
    val id: String,
    val name: String? = null,
    @JsonNames("custom_participant_id", "clientSpecificId")
    val customParticipantId: String,
    @JsonNames("organization_id", "organizationId")
    val organizationId: String,
    val picture: String? = null
)
