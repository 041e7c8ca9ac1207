/*
 * Tells whether the self participant may use host controls, as its permissions object decides.
 */
package com.mireto.realtimekit.self

internal val RtkSelfParticipant.isParticipantHostControlsAllowed: Boolean
    get() = permissions.canDoParticipantHostControls()
