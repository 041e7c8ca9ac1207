package com.mireto.realtimekit.stage

// Coroutine body run by the socket event listener for each incoming stage event.
internal suspend fun StageSocketServiceController.onEventStage(
    stageSocketEvent: Int,
    byteArray: ByteArray
) {
    // Passes the event code and raw payload through unchanged.
    handleStageSocketEvent(stageSocketEvent, byteArray)
}
