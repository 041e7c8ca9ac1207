/*
 * Declares the backend calls a meeting needs: session and participant lookup, ICE servers,
 * recording and livestream control, plugins, log upload and IP details. Implementations expose the
 * base URL and HTTP client they use. Pausing, resuming and stopping a recording need a
 * RecordingInfo, and in this interface only startRecording and getActiveRecording return one.
 */
package com.mireto.realtimekit.network

import com.mireto.realtimekit.livestream.LivestreamResponse
import com.mireto.realtimekit.network.info.MeetingSessionInfo
import com.mireto.realtimekit.network.info.ParticipantInfo
import com.mireto.realtimekit.network.info.RecordingInfo
import com.mireto.realtimekit.network.models.IceServersWrapper
import com.mireto.realtimekit.network.models.IpDetailsResponsePayload
import com.mireto.realtimekit.network.models.MultiplePluginResponse
import com.mireto.realtimekit.network.models.PluginAuthResponse
import com.mireto.realtimekit.network.models.PluginConfigResponse
import com.mireto.realtimekit.network.models.PluginResponse
import com.mireto.realtimekit.observability.PostRtkLogs
import io.ktor.client.HttpClient

internal interface IApiClient {
    val apiBaseUrl: String
    val client: HttpClient

    /**
     * These two wrap the outcome in ApiResult, so callers branch on Success or Failure instead of
     * checking for null.
     */
    suspend fun getRoomNodeData(): ApiResult<MeetingSessionInfo>

    suspend fun getParticipantInfo(): ApiResult<ParticipantInfo>

    /**
     * This result and the ones from startRecording, getActiveRecording, getLivestreamUrl and
     * getActiveLivestream are nullable, so callers must handle null.
     */
    suspend fun getICEServers(): IceServersWrapper?

    suspend fun startRecording(): RecordingInfo?

    suspend fun pauseRecording(recordingInfo: RecordingInfo)

    suspend fun resumeRecording(recordingInfo: RecordingInfo)

    suspend fun stopRecording(recordingInfo: RecordingInfo)

    suspend fun getActiveRecording(): RecordingInfo?

    suspend fun getPlugins(): MultiplePluginResponse

    suspend fun getPluginDetails(pluginId: String): PluginResponse

    /**
     * Takes a plugin base URL rather than a plugin id, unlike the plugin calls next to it.
     */
    suspend fun getPluginConfig(pluginBaseUrl: String): PluginConfigResponse

    suspend fun authorizePlugin(pluginId: String): PluginAuthResponse

    suspend fun uploadLogs(logs: PostRtkLogs)

    suspend fun getLivestreamUrl(): String?

    suspend fun startLivestream()

    suspend fun stopLivestream()

    suspend  fun getActiveLivestream(): LivestreamResponse?
    suspend fun getIpDetails(peerId: String = "", maskIp: Boolean = true): IpDetailsResponsePayload
}
