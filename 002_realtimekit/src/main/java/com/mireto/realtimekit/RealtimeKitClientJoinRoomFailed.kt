/*
 * Reports a join exception to onFailure as JoinRoomFailed, passing its possibly null message.
 */
package com.mireto.realtimekit

import com.mireto.realtimekit.errors.MeetingError

internal fun realtimeKitClientJoinRoomFailed(
    onFailure: (MeetingError) -> Unit,
    e: Exception
) {
    onFailure(MeetingError.JoinRoomFailed(e.message))
}
