/*
 * Suspending block that initialises the platform media utilities with the controller's self
 * controller.
 */
package com.mireto.realtimekit.controllers

import kotlinx.coroutines.CoroutineScope

internal class ControllerInitMeetingSubmodulesClosure4(private val controller: Controller) :
  suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // _selfController is read when the block runs, not when it is built.
    controller
      .platformUtilsProvider
      .mediaUtils
      .init(
        controller._selfController,
      )
  }
}
