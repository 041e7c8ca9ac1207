package com.mireto.realtimekit.network.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Poll rights from the preset; all three keys are required.
 */
@Serializable
data class ParticipantPollPreset(
    @SerialName("can_create")
    val canCreate: Boolean,
    @SerialName("can_vote")
    val canVote: Boolean,
    @SerialName("can_view")
    val canView: Boolean,
)
