/*
 * Runs meeting initialisation as a suspend function that takes a coroutine scope. It rejects base
 * domains containing "dyte.io"; otherwise it hands the meeting info and both callbacks to the
 * client's controller. The closure never calls onSuccess itself, so reporting success is left to
 * the controller.
 */
package com.mireto.realtimekit

import com.mireto.realtimekit.errors.MeetingError
import com.mireto.realtimekit.models.RtkMeetingInfo
import com.mireto.realtimekit.observability.RtkLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * Initialises the meeting through the client's controller; failures are
 * reported to [onFailure] on the main scope.
 */
internal class RealtimeKitClientInitClosure(
  private val meetingInfo: RtkMeetingInfo,
  private val client: RealtimeKitClient,
  private val onSuccess: () -> Unit,
  private val onFailure: (MeetingError) -> Unit,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    try {
      // blocking API activation check for dyte customers
      if (meetingInfo.baseDomain.contains("dyte.io")) {
        // A new MainScope is used instead of the passed scope, so the callback runs on the main
        // dispatcher; the return after launch keeps controller init from running.
        MainScope().launch {
          onFailure(
            MeetingError.InvalidBaseUrl("The usage of Dyte APIs is not supported with this version of RealtimeKit"),
          )
        }
        return
      }

      client.controller.init(client, meetingInfo, onSuccess, onFailure)
    } catch (e: Exception) {
      RtkLogger.error("RealtimeKitMeeting::init", e)
      MainScope().launch {
        onFailure(MeetingError.MeetingInitFailed(e.message))
      }
    }
  }
}
