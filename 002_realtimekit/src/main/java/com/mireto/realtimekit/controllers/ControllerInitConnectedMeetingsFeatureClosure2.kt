/*
 * Only onParticipantJoin is overridden, and the joining participant is not passed on: the
 * controller's onPeerJoined is called with no arguments, so it learns that a peer joined but not
 * which one.
 */
package com.mireto.realtimekit.controllers

import com.mireto.realtimekit.connectedmeetings.ConnectedMeetingsController
import com.mireto.realtimekit.participants.RtkParticipantsEventListener
import com.mireto.realtimekit.participants.RtkRemoteParticipant

/** Notifies the connected meetings controller whenever a remote participant joins. */
class ControllerInitConnectedMeetingsFeatureClosure2 internal constructor(
  capturedController: ConnectedMeetingsController
) : RtkParticipantsEventListener {

  private val _connectedMeetingsController: ConnectedMeetingsController = capturedController

  override fun onParticipantJoin(participant: RtkRemoteParticipant) {
    _connectedMeetingsController.onPeerJoined()
  }
}
