/*
 * Signals a completed leave by invoking the caller's success callback with no arguments.
 */
package com.mireto.realtimekit

internal fun realtimeKitClientLeaveRoomSucceeded(onSuccess: () -> Unit) {
    onSuccess.invoke()
}
