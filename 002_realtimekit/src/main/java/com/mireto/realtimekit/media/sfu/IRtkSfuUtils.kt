/*
 * Declares the user-facing media controls that IRtkSfu inherits: self mute and unmute, screen
 * sharing, leaving the call, camera switching, and teardown of consumers and transports.
 */
package com.mireto.realtimekit.media.sfu

import com.mireto.realtimekit.internal.media.webrtc.consumer.Consumer

interface IRtkSfuUtils {
  //   Media control
  suspend fun muteSelfAudio(): Boolean
  suspend fun unmuteSelfAudio(): Boolean
  suspend fun muteSelfVideo(): Boolean
  suspend fun unmuteSelfVideo(): Boolean

  // Share screen
  suspend fun startShareScreen()
  /**
   * reason is optional and defaults to null.
   */
  suspend fun stopShareScreen(reason: String? = null): Boolean

  // Leave call
  suspend fun leaveCall()

  // Misc
  fun switchCamera(deviceId: String? = null)
  fun toggleConsumer(consumer: Consumer, mute: Boolean)
  suspend fun destroyConsumers()
  suspend fun destroyTransports()

  suspend fun refreshTracks()
}
