/*
 * Wraps a MetaController as a no-argument function that reads its peerId again on every call.
 */
package com.mireto.realtimekit.controllers

import com.mireto.realtimekit.meta.MetaController

internal class ControllerInitMeetingSubmodulesClosure2(private val receiver: MetaController) : () -> String {
  override fun invoke(): String {
    return receiver.peerId
  }
}
