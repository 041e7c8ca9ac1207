package com.mireto.realtimekit.network

import com.mireto.realtimekit.internal.callstats.models.SQSPacketStructure
import com.mireto.realtimekit.livestream.LivestreamResponse
import com.mireto.realtimekit.network.info.RecordingInfo
import com.mireto.realtimekit.network.models.IceServersWrapper
import com.mireto.realtimekit.network.models.PresignedUrlResponse
import com.mireto.realtimekit.network.models.UserDataWrapper
import com.mireto.realtimekit.observability.PostRtkLogs
import io.ktor.client.HttpClient

/**
 * Interface representing the API client for making network requests.
 *
 * This interface defines methods for interacting with the underlying HTTP client and making various types of network requests.
 * Implementations of this interface can provide specific functionality tailored to the platform or environment.
 */
@Suppress("ktlint:standard:no-consecutive-blank-lines")
internal interface IApiClient {
    /**
     * The HTTP client used for making network requests.
     *
     * This property provides access to the underlying HTTP client that handles the network operations.
     *
     * @return The [HttpClient] used for executing network requests.
     */
    val client: HttpClient

    /**
     * Implementations supply this. The interface sets no format for it, such as scheme or trailing
     * slash.
     */
    val apiBaseUrl: String

    /**
     * Suspends execution and uploads the provided logs.
     * @param logs The logs to be uploaded, represented by the [PostRtkLogs] data class.
     */
    suspend fun uploadLogs(logs: PostRtkLogs)

    /**
     * Fetches participant information from the network asynchronously.
     *
     * This function performs a network request to retrieve participant data and wraps the
     * result in a [ApiResult] object. The result can either be a success with
     * [UserDataWrapper] or an error.
     *
     * @return An [ApiResult] containing the participant data if the request
     *         is successful, or an error if it fails.
     */
    suspend fun getParticipantInfo(): ApiResult<UserDataWrapper>

    /**
     * Fetches ICE servers information from the network.
     *
     * This function performs a network request to retrieve ICE server data and wraps the result
     * in an [IceServersWrapper] object.
     *
     * @return An [IceServersWrapper] containing the ICE server data.
     */
    suspend fun getICEServers(): IceServersWrapper

    /**
     * Starts a new recording for the meeting.
     *
     * This function performs a network request to start a recording and returns information about the recording.
     *
     * @return [RecordingInfo] containing details about the started recording.
     */
    suspend fun startRecording(): RecordingInfo

    /**
     * Pauses an ongoing recording.
     *
     * This function performs a network request to pause the recording described by [recordingInfo].
     *
     * @param recordingInfo The information about the recording to pause.
     */
    suspend fun pauseRecording(recordingInfo: RecordingInfo)

    /**
     * Resumes a paused recording.
     *
     * This function performs a network request to resume the recording described by [recordingInfo].
     *
     * @param recordingInfo The information about the recording to resume.
     */
    suspend fun resumeRecording(recordingInfo: RecordingInfo)

    /**
     * Stops an ongoing recording.
     *
     * This function performs a network request to stop the recording described by [recordingInfo].
     *
     * @param recordingInfo The information about the recording to stop.
     */
    suspend fun stopRecording(recordingInfo: RecordingInfo)

    /**
     * Fetches the active recording information.
     *
     * This function performs a network request to retrieve information about the currently active recording.
     *
     * @return [RecordingInfo] containing details about the active recording.
     */
    suspend fun getActiveRecording(): RecordingInfo

    /**
     * Fetches the active transcript information.
     *
     * This function performs a network request to retrieve information about the currently active transcript.
     *
     * @return A [String] representing the active transcript ID or null if no active transcript is found.
     */
    suspend fun getActiveTranscript(): String?

    /**
     * Fetches the active livestream information.
     *
     * This function performs a network request to retrieve the current state of the livestream.
     *
     * @return [LivestreamResponse] describing the livestream state.
     */
    suspend fun getActiveLivestream(): LivestreamResponse

    /**
     * Fetches the presigned URL for uploading a file.
     *
     * This function performs a network request to retrieve a presigned URL.
     * The returned [PresignedUrlResponse] contains the presigned URL and filename.
     *
     * @param filename The name of the file to upload.
     * @param roomUuid The id of the room the file belongs to.
     * @return [PresignedUrlResponse] containing the presigned URL and filename.
     */
    suspend fun getPresignedUrl(
        filename: String,
        roomUuid: String,
    ): PresignedUrlResponse?

    /**
     * Sends a call statistics packet to the server.
     *
     * This function performs a network request to send the [packet] to the appropriate endpoint.
     *
     * @param packet The packet to be sent, represented by the [SQSPacketStructure] data class.
     */
    suspend fun sendCallStats(packet: SQSPacketStructure)

    /**
     * Fetches the livestream URL.
     *
     * This function performs a network request to retrieve the livestream URL.
     *
     * @return The livestream URL.
     */
    suspend fun getLivestreamUrl(): String

    /**
     * Start the live stream.
     *
     * This function performs a network request to start the live stream.
     */
    suspend fun startLivestream()

    /**
     * Stop the live stream.
     *
     * This function performs a network request to stop the live stream.
     */
    suspend fun stopLivestream()

    /**
     * Evicts all connections from the underlying connection pool.
     *
     * This method should be called when the [ApiClient] is no longer needed.
     * It does not close the HttpClient itself.
     */
    fun evictConnectionPool()
}
