/*
 * Reports an init exception to onFailure as MeetingInitFailed, passing its possibly null message.
 */
package com.mireto.realtimekit

import com.mireto.realtimekit.errors.MeetingError

internal fun realtimeKitClientInitFailed(
    onFailure: (MeetingError) -> Unit,
    e: Exception
) {
    onFailure(MeetingError.MeetingInitFailed(e.message))
}
