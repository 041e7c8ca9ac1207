package com.mireto.realtimekit.connectedmeetings

import socket.room.ConnectedMeetingDump
import socket.room.ConnectedMeetingPeer

/**
 * Nullable socket fields become empty strings, so a missing id or title yields "" rather than
 * null; callers cannot tell absent from blank.
 */
internal fun ConnectedMeetingDump.toDomain(): RtkConnectedMeeting {
  return RtkConnectedMeeting(
    id = id.orEmpty(),
    title = title.orEmpty(),
    participants = participants.map { it.toDomain() },
  )
}

/**
 * Every missing peer field maps to an empty string, never null.
 */
internal fun ConnectedMeetingPeer.toDomain(): RtkConnectedMeetingParticipant {
  return RtkConnectedMeetingParticipant(
    id = id.orEmpty(),
    customParticipantId = custom_participant_id.orEmpty(),
    presetId = preset_id.orEmpty(),
    displayName = display_name.orEmpty(),
    displayPictureUrl = display_picture_url.orEmpty(),
  )
}
