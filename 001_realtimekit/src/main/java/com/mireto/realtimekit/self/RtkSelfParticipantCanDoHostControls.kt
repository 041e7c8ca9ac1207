package com.mireto.realtimekit.self

/**
 * Returns `true` if the local participant's permissions allow participant host controls.
 */
internal suspend fun RtkSelfParticipant.canDoParticipantHostControlsResult(): Boolean =
    permissions.canDoParticipantHostControls()
