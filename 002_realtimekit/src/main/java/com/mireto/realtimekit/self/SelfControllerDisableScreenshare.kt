/*
 * Stops screen sharing with a fixed "stopped by user" reason, and does nothing while sfuUtils is
 * null.
 */
package com.mireto.realtimekit.self

internal suspend fun SelfController.disableScreenshare() {
    sfuUtils?.run { stopShareScreen("stopped by user") }
}
