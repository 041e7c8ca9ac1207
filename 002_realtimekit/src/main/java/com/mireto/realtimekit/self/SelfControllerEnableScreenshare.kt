/*
 * Starts screen sharing through sfuUtils, and does nothing while sfuUtils is null.
 */
package com.mireto.realtimekit.self

internal suspend fun SelfController.enableScreenshare() {
    sfuUtils?.run { startShareScreen() }
}
