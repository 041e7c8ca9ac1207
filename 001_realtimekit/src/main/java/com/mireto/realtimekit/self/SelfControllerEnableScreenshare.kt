package com.mireto.realtimekit.self

/**
 * Starts screen sharing if SFU utils are available.
 */
internal suspend fun SelfController.startScreenshare() {
    // If sfuUtils is null, nothing starts and no error is raised.
    sfuUtils?.startShareScreen()
}
