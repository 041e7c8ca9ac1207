package com.mireto.realtimekit.participants

import kotlinx.coroutines.CoroutineScope

/**
 * Coroutine block that reads the controller's currently pinned participant.
 */
internal val RtkParticipants.pinnedParticipantBlock: suspend CoroutineScope.() -> RtkRemoteParticipant?
    get() = { participantController.pinnedParticipant }
