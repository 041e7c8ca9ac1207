/*
 * Talks to one meeting's backend over HTTP with a single Ktor client. The client is built at
 * construction with JSON content negotiation, gzip response decompression, 30-second timeouts,
 * debug-only logging and a default base URL. Relative paths resolve against that base URL, while
 * log and call-stats uploads post to absolute hosts under the same domain. Every request except
 * the transcript download sends the bearer token. Most methods let exceptions reach the caller;
 * getParticipantInfo returns an ApiResult, and getActiveTranscript and getPresignedUrl log
 * failures and return null.
 */
package com.mireto.realtimekit.network

import com.mireto.realtimekit.internal.BuildKonfig
import com.mireto.realtimekit.internal.callstats.models.SQSPacketStructure
import com.mireto.realtimekit.livestream.LivestreamIngestionCredentials
import com.mireto.realtimekit.livestream.LivestreamResponse
import com.mireto.realtimekit.network.info.RecordingInfo
import com.mireto.realtimekit.network.models.ActiveLivestreamResponse
import com.mireto.realtimekit.network.models.ActiveTranscriptApiResponse
import com.mireto.realtimekit.network.models.IceServersWrapper
import com.mireto.realtimekit.network.models.PauseRecordingModel
import com.mireto.realtimekit.network.models.PresignedUrlResponse
import com.mireto.realtimekit.network.models.RecordingResponseWrapper
import com.mireto.realtimekit.network.models.ResumeRecordingModel
import com.mireto.realtimekit.network.models.StartLivestreamResponse
import com.mireto.realtimekit.network.models.StartRecordingModel
import com.mireto.realtimekit.network.models.StopLivestreamResponse
import com.mireto.realtimekit.network.models.StopRecordingModel
import com.mireto.realtimekit.network.models.UserDataWrapper
import com.mireto.realtimekit.observability.PostRtkLogs
import com.mireto.realtimekit.observability.RtkLogger

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.compression.ContentEncoding
import io.ktor.client.plugins.compression.ContentEncodingConfig
import io.ktor.client.plugins.compression.compress
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.plugins.logging.SIMPLE
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

/**
 * The constructor's token and meeting id scope every call for the instance's whole life, and the
 * engine wrapper both creates the client and can later evict its connection pool.
 */
internal class ApiClient(
    private val baseDomain: String,
    private val authToken: String,
    private val meetingId: String,
    private val httpClientEngine: RtkHttpClientEngine = RtkHttpClientEngine()
) : IApiClient {

    private val baseUrl = "https://api.$baseDomain"

    /**
     * Serialized with the key "roomUUID" for roomUuid; filename is nullable and sent as given.
     */
    @Serializable
    private data class ChatUploadRequest(
        @SerialName("roomUUID") val roomUuid: String,
        val filename: String?
    )

    /**
     * Built once during construction, so the plugins and defaults below apply to every request
     * this instance makes.
     */
    override val client: HttpClient = run {
        httpClientEngine.createHttpClient(
            block = {
              install(ContentNegotiation) {
                  // Uses the same Json instance that sendCallStats uses to build its tree, so both
                  // paths share one set of serialization settings.
                  json(BaseApiService.json)
              }

              install(ContentEncoding) {
                  // Only responses are decompressed here; a request body is compressed only where
                  // a call opts in, as uploadLogs does with compress("gzip").
                  mode = ContentEncodingConfig.Mode.DecompressResponse
                  gzip()
              }

              install(HttpTimeout) {
                  // Each limit is 30 seconds; exceeding one throws, and most methods below pass
                  // that exception to their caller.
                  socketTimeoutMillis = 30_000L
                  requestTimeoutMillis = 30_000L
                  connectTimeoutMillis = 30_000L
              }

                if (BuildKonfig.debuggable) {
                    install(Logging) {
                        level = LogLevel.ALL
                        logger = Logger.SIMPLE
                        // Matching uses contains on the host, so for the domain "example.com" both
                        // "api-silos.example.com" and "da-collector.example.com" are filtered out.
                        filter { request ->
                            // Skip logging for log and CallStats uploads
                            !request.url.host.contains("api-silos.$baseDomain")
                                    && !request.url.host.contains("da-collector")
                        }
                    }
                }

                defaultRequest {
                    // Applies to every relative path; absolute URLs passed to post or get replace
                    // it.
                    url(baseUrl)
                    // Sets a JSON content type on every request by default, including the GET
                    // requests that carry no body.
                    contentType(ContentType.Application.Json)
                }
            },
        )
    }

    override val apiBaseUrl: String get() = baseUrl

    /**
     * Delegates to the engine; the same client object keeps being used afterwards.
     */
    override fun evictConnectionPool() {
        httpClientEngine.evictConnectionPool()
    }

    /**
     * The body is deserialized without a status check, so an unexpected response shape throws to
     * the caller.
     */
    override suspend fun getICEServers(): IceServersWrapper {
        val response = client.get("/iceservers") {
            header(HttpHeaders.Authorization, "Bearer $authToken")
        }
        return response.body()
    }

    /**
     * Returns an [ApiResult] rather than throwing, so callers can branch on the concrete failure
     * type: a network error, an HTTP error carrying the server's code and message, or a
     * serialisation error.
     */
    override suspend fun getParticipantInfo(): ApiResult<UserDataWrapper> {
        // Only failures raised while sending or receiving land here; a response with an error
        // status still reaches the body parsing below.
        val response = try {
            client.get("/v2/internals/participant-details") {
                header(HttpHeaders.Authorization, "Bearer $authToken")
            }
        } catch (exception: Exception) {
            return ApiResult.Failure.NetworkError(cause = exception)
        }
        return try {
            val data: UserDataWrapper = response.body()
            // The body's success flag decides the outcome. For example, success false with no
            // error object on a 404 response gives HttpError(404, "Something went wrong").
            if (data.success) {
                ApiResult.Success(data)
            } else {
                ApiResult.Failure.HttpError(
                    statusCode = data.error?.code ?: response.status.value,
                    message = data.error?.message ?: "Something went wrong",
                )
            }
        } catch (exception: Exception) {
            // Any exception while reading the body, such as a non-JSON error page, becomes a
            // SerialisationError carrying its message.
            ApiResult.Failure.SerialisationError(
                exception.message ?: "Malformed participant info response",
            )
        }
    }

    override suspend fun startRecording(): RecordingInfo {
        // Sends the meeting id and returns the id the server assigned to the new recording.
        val response = client.post("/v2/recordings") {
            header(HttpHeaders.Authorization, "Bearer $authToken")
            setBody(StartRecordingModel(meetingId))
        }
        val wrapper = response.body<RecordingResponseWrapper>()
        return RecordingInfo(wrapper.data.id)
    }

    override suspend fun pauseRecording(recordingInfo: RecordingInfo) {
        // Pause, resume and stop all PUT to the same recording path and differ only in the action
        // value of the body; the response is not read.
        client.put("/v2/recordings/${recordingInfo.id}") {
            header(HttpHeaders.Authorization, "Bearer $authToken")
            setBody(PauseRecordingModel("pause"))
        }
    }

    override suspend fun resumeRecording(recordingInfo: RecordingInfo) {
        client.put("/v2/recordings/${recordingInfo.id}") {
            header(HttpHeaders.Authorization, "Bearer $authToken")
            setBody(ResumeRecordingModel("resume"))
        }
    }

    override suspend fun stopRecording(recordingInfo: RecordingInfo) {
        client.put("/v2/recordings/${recordingInfo.id}") {
            header(HttpHeaders.Authorization, "Bearer $authToken")
            setBody(StopRecordingModel("stop"))
        }
    }

    /**
     * Looks up the recording currently active for this meeting and keeps only its id.
     */
    override suspend fun getActiveRecording(): RecordingInfo {
        val response = client.get("/v2/recordings/active-recording/$meetingId") {
            header(HttpHeaders.Authorization, "Bearer $authToken")
        }
        val wrapper = response.body<RecordingResponseWrapper>()
        return RecordingInfo(wrapper.data.id)
    }

    override suspend fun uploadLogs(logs: PostRtkLogs) {
        // The absolute URL overrides the default base, and compress("gzip") compresses this
        // request body.
        client.post("https://api-silos.$baseDomain/otel/logs") {
            header(HttpHeaders.Authorization, "Bearer $authToken")
            compress("gzip")
            setBody(logs)
        }
    }

    override suspend fun getLivestreamUrl(): String {
        // Hits the same endpoint as getActiveLivestream but returns only the playback URL.
        val response = client.get("/v2/meetings/$meetingId/active-livestream") {
            header(HttpHeaders.Authorization, "Bearer $authToken")
        }
        val wrapper = response.body<ActiveLivestreamResponse>()
        return wrapper.data.url
    }

    override suspend fun startLivestream() {
        // Posts with no body; the response must still deserialize into StartLivestreamResponse, or
        // the call throws.
        val response = client.post("/v2/meetings/$meetingId/livestreams") {
            header(HttpHeaders.Authorization, "Bearer $authToken")
        }
        val wrapper = response.body<StartLivestreamResponse>()
    }

    override suspend fun stopLivestream() {
        // The response must deserialize into StopLivestreamResponse, or the call throws.
        val response = client.post("/v2/meetings/$meetingId/active-livestream/stop") {
            header(HttpHeaders.Authorization, "Bearer $authToken")
        }
        val wrapper = response.body<StopLivestreamResponse>()
    }

    override suspend fun getActiveTranscript(): String? {
        // Works in two requests: first it fetches a download URL from the API, then it fetches the
        // transcript from that URL. A null data or URL, or any exception, ends with null.
        val downloadUrl = try {
            client.get("/v2/meetings/$meetingId/active-transcript") {
                header(HttpHeaders.Authorization, "Bearer $authToken")
            }
                .body<ActiveTranscriptApiResponse>()
                .data
                ?.transcriptDownloadUrl
        } catch (e: Exception) {
            RtkLogger.error("ApiClient::getActiveTranscript: failed to fetch transcript URL", e)
            null
        } ?: return null

        if (!downloadUrl.startsWith("https://")) {
            RtkLogger.warn("ApiClient::getActiveTranscript: rejecting non-HTTPS transcript download URL")
            return null
        }
        return try {
            // An absolute URL with no Authorization header; the raw response text is returned as
            // is.
            client.get(downloadUrl).bodyAsText()
        } catch (e: Exception) {
            RtkLogger.error("ApiClient::getActiveTranscript: failed to fetch transcript CSV", e)
            null
        }
    }

    /**
     * Ingestion credentials are built only when both the stream key and the ingestion server are
     * present; otherwise the field is null.
     */
    override suspend fun getActiveLivestream(): LivestreamResponse {
        val wrapper = client.get("/v2/meetings/$meetingId/active-livestream") {
            header(HttpHeaders.Authorization, "Bearer $authToken")
        }.body<ActiveLivestreamResponse>()
        val data = wrapper.data
        return LivestreamResponse(
            status = data.status,
            playbackUrl = data.url,
            ingestionCredentials = if (data.streamKey != null && data.ingestionServer != null) {
                // The argument order is ingestion server first, then stream key.
                LivestreamIngestionCredentials(data.ingestionServer, data.streamKey)
            } else {
                null
            },
        )
    }

    override suspend fun sendCallStats(packet: SQSPacketStructure) {
        // Drops the "type" key from every payload entry and from its "metaData" object
        // before the packet is sent.
        val json = BaseApiService.json
        // The packet is encoded to a JSON tree so that keys can be removed before it is sent.
        val root = json.encodeToJsonElement(SQSPacketStructure.serializer(), packet)
        val rootObject = root.jsonObject
        // A missing payload or entries key throws a NullPointerException, and a value of the wrong
        // JSON kind throws from jsonObject or jsonArray.
        val payloadObject = rootObject[KEY_CS_PAYLOAD]!!.jsonObject
        val renamedEntries = payloadObject[KEY_CS_ENTRIES]!!.jsonArray.map { entry ->
            val entryObject = entry.jsonObject.toMutableMap()
            entryObject.remove(KEY_CS_ENTRY_TYPE)
            // Only present metaData objects are rewritten. For example,
            // {"type":"a","metaData":{"type":"b","x":1}} becomes {"metaData":{"x":1}}.
            entryObject[KEY_CS_METADATA]?.let { metadata ->
                val metadataObject = metadata.jsonObject.toMutableMap()
                metadataObject.remove(KEY_CS_METADATA_TYPE)
                entryObject[KEY_CS_METADATA] = JsonObject(metadataObject)
            }
            JsonObject(entryObject)
        }
        // Map addition replaces the existing entries and payload keys while keeping every other
        // key.
        val renamedPayload = JsonObject(payloadObject + (KEY_CS_ENTRIES to JsonArray(renamedEntries)))
        val renamedRoot = JsonObject(rootObject + (KEY_CS_PAYLOAD to renamedPayload))

        client.post("https://da-collector.$baseDomain/api/v1/message") {
            header(HttpHeaders.Authorization, "Bearer $authToken")
            // The tree is sent as a pre-encoded string, and the JSON content type comes from
            // defaultRequest.
            setBody(json.encodeToString(JsonObject.serializer(), renamedRoot))
        }
    }

    /**
     * The body is read as nullable, and any exception from the request or parsing is logged and
     * turned into null.
     */
    override suspend fun getPresignedUrl(filename: String, roomUuid: String): PresignedUrlResponse? {
        return try {
            client.post("/v2/meetings/chat-upload") {
                header(HttpHeaders.Authorization, "Bearer $authToken")
                setBody(ChatUploadRequest(roomUuid, filename))
            }.body<PresignedUrlResponse?>()
        } catch (e: Exception) {
            RtkLogger.error("Failed to get presigned URL for chat upload", e)
            null
        }
    }

    /**
     * Both "type" constants hold the same string but apply at different levels: one to each entry
     * and one to that entry's metaData object.
     */
    companion object {
        // SQSPacketStructure wire keys.
        private const val KEY_CS_PAYLOAD = "payload"
        private const val KEY_CS_ENTRIES = "entries"
        private const val KEY_CS_ENTRY_TYPE = "type"
        private const val KEY_CS_METADATA = "metaData"
        private const val KEY_CS_METADATA_TYPE = "type"
    }

}
