/*
 * Suspending block that initialises the controller's SFU utilities through the IRtkSfu interface.
 */
package com.mireto.realtimekit.controllers

import com.mireto.realtimekit.media.sfu.IRtkSfu
import kotlinx.coroutines.CoroutineScope

internal class ControllerInitMeetingSubmodulesClosure3(private val controller: Controller) : suspend (CoroutineScope) -> Unit {
  /**
   * _sfuUtils must implement IRtkSfu, or this cast throws ClassCastException.
   */
  override suspend fun invoke(scope: CoroutineScope) {
    (controller._sfuUtils as IRtkSfu).init()
  }
}
