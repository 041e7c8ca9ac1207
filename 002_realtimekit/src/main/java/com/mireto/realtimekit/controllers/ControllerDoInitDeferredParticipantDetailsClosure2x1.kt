/*
 * A coroutine body that fetches the participant info through the API client and returns the
 * ApiResult unchanged, leaving success and failure handling to whoever awaits it.
 */
package com.mireto.realtimekit.controllers

import com.mireto.realtimekit.network.ApiResult
import com.mireto.realtimekit.network.IApiClient
import com.mireto.realtimekit.network.models.UserDataWrapper
import kotlinx.coroutines.CoroutineScope

/** Fetches the participant details that init waits for. */
internal class ControllerDoInitDeferredParticipantDetailsClosure2x1(
  private val apiClient: IApiClient,
) : suspend (CoroutineScope) -> ApiResult<UserDataWrapper> {
  override suspend fun invoke(scope: CoroutineScope): ApiResult<UserDataWrapper> {
    return apiClient.getParticipantInfo()
  }
}
