/*
 * Reports a leave exception to onFailure as a general UnknownError, passing only its message.
 */
package com.mireto.realtimekit

import com.mireto.realtimekit.errors.MeetingError

internal fun realtimeKitClientLeaveRoomFailed(
    onFailure: (MeetingError) -> Unit,
    e: Exception
) {
    onFailure.invoke(MeetingError.UnknownError(e.message))
}
