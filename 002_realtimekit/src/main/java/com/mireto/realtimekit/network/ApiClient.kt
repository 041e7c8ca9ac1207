/*
 * Groups the meeting's REST calls behind one shared Ktor client, which is built from the
 * constructor's domain, bearer token, peer id and meeting id. Meeting API requests are built on
 * baseUrl, while location lookups, log upload and plugin config use absolute URLs. getRoomNodeData
 * and getParticipantInfo turn network, HTTP and decoding failures into ApiResult values. The other
 * calls let exceptions from sending or from body decoding reach the caller. getRoomNodeData first
 * runs the location lookup, which tries a primary service and falls back to a legacy one, then
 * sends that result with the room request.
 */
package com.mireto.realtimekit.network

import com.mireto.realtimekit.internal.media.webrtc.MediaNodeType
import com.mireto.realtimekit.internal.BuildKonfig
import com.mireto.realtimekit.livestream.LivestreamIngestionCredentials
import com.mireto.realtimekit.livestream.LivestreamResponse
import com.mireto.realtimekit.network.info.MeetingSessionInfo
import com.mireto.realtimekit.network.info.ParticipantInfo
import com.mireto.realtimekit.network.info.RecordingInfo
import com.mireto.realtimekit.network.models.ActiveLivestreamResponse
import com.mireto.realtimekit.network.models.IceServersWrapper
import com.mireto.realtimekit.network.models.IpDetailsResponsePayload
import com.mireto.realtimekit.network.models.MeetingSessionDataWrapper
import com.mireto.realtimekit.network.models.MultiplePluginResponse
import com.mireto.realtimekit.network.models.PauseRecordingModel
import com.mireto.realtimekit.network.models.PluginAuthResponse
import com.mireto.realtimekit.network.models.PluginAuthorizationModel
import com.mireto.realtimekit.network.models.PluginConfigResponse
import com.mireto.realtimekit.network.models.PluginResponse
import com.mireto.realtimekit.network.models.RecordingResponseWrapper
import com.mireto.realtimekit.network.models.ResumeRecordingModel
import com.mireto.realtimekit.network.models.StartLivestreamResponse
import com.mireto.realtimekit.network.models.StartRecordingModel
import com.mireto.realtimekit.network.models.StopLivestreamResponse
import com.mireto.realtimekit.network.models.StopRecordingModel
import com.mireto.realtimekit.network.models.UserDataWrapper
import com.mireto.realtimekit.observability.PostRtkLogs

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpTimeout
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
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull

class ApiClient(
    baseDomain: String,
    private val authToken: String,
    private val peerId: String,
    private val meetingId: String,
) : IApiClient {

    private val baseUrl = "https://api.$baseDomain"

    /**
     * Single client used by all methods except getPluginConfig, and also handed out through
     * getClient, so its configuration affects every caller.
     */
    internal val client: HttpClient = HttpClient {
        install(ContentNegotiation) { json(BaseApiService.json) }
        install(HttpTimeout) {
            socketTimeoutMillis = 30_000
            requestTimeoutMillis = 30_000
            connectTimeoutMillis = 30_000
        }
        // Request logging is installed only in debuggable builds.
        if (BuildKonfig.debuggable) {
            install(Logging) {
                level = LogLevel.ALL
                logger = Logger.SIMPLE
                // Requests to the log upload host are left out of the log, so uploadLogs does not
                // produce logged traffic of its own.
                filter { request -> request.url.host.contains("logs.service.example").not() }
                // The Authorization header is redacted in logged output, keeping the bearer token
                // out of the logs.
                sanitizeHeader { header -> header == "Authorization" }
            }
        }
        // These defaults are merged into every request this client sends, including ones to
        // absolute URLs outside baseUrl. The per-request contentType calls below repeat the
        // default.
        defaultRequest {
            header("Authorization", "Bearer $authToken")
            header("dyte-tracing-id", peerId)
            header("X-Dyte-Mobile-Core-Version", BuildKonfig.sdkVersion)
            contentType(ContentType.Application.Json)
        }
    }

    override fun getClient(): HttpClient = client

    override suspend fun getRoomNodeData(): ApiResult<MeetingSessionInfo> {
        // The location lookup catches its own errors and returns null on failure. A null result
        // leaves the payload as an empty JSON object, and the room request is still sent.
        val ipData = getIpDetails(peerId)
        val ipDataPayload = buildJsonObject {
            ipData?.let {
                put(
                    "ip_information",
                    BaseApiService.json.encodeToJsonElement(
                        IpDetailsResponsePayload.serializer(),
                        it
                    )
                )
            }
        }

        // Any exception while sending, such as a timeout or a refused connection, returns
        // NetworkError before the status is checked.
        val response: HttpResponse = try {
            client.post("$baseUrl/v2/internals/rooms") {
                setBody(ipDataPayload)
                contentType(ContentType.Application.Json)
            }
        } catch (e: Exception) {
            return ApiResult.Failure.NetworkError(e)
        }

        // Only exactly 200 counts as success here, so a 201 or 204 also takes the error path.
        if (response.status != HttpStatusCode.OK) {
            val jsonResponse = try {
                response.body<JsonObject>()
            } catch (e: Exception) {
                return ApiResult.Failure.SerialisationError(e.message ?: "Malformed room-node data response")
            }

            // A body of {"error":{"message":"Room closed"}} yields "Room closed". A missing error
            // object, a missing message or a non-primitive message falls back to the generic text.
            val errorMessage =
                ((jsonResponse["error"] as? JsonObject)?.get("message") as? JsonPrimitive)
                    ?.contentOrNull ?: "Something went wrong!"

            return ApiResult.Failure.HttpError(response.status.value, errorMessage)
        }

        val roomNodeDataResponse = try {
            response.body<MeetingSessionDataWrapper>()
        } catch (e: Exception) {
            return ApiResult.Failure.SerialisationError(e.message ?: "Malformed room-node data response")
        }

        // A null title becomes an empty string. The sfu integer is passed straight to
        // MediaNodeType.fromInt.
        val meetingTitle = roomNodeDataResponse.data.title ?: ""
        val nodeTypeInt = roomNodeDataResponse.data.sfu
        val mediaNode = MeetingSessionInfo(
            meetingTitle,
            MediaNodeType.fromInt(nodeTypeInt)
        )
        return ApiResult.Success(mediaNode)
    }

    override suspend fun getICEServers(): IceServersWrapper {
        // No error mapping: a failed send or an undecodable body throws to the caller.
        return client.get("$baseUrl/iceservers").body()
    }

    override suspend fun getParticipantInfo(): ApiResult<ParticipantInfo> {

        // A failure to send becomes NetworkError, the same way as in getRoomNodeData.
        val response: HttpResponse = try {
            client.get("$baseUrl/v2/internals/participant-details")
        } catch (e: Exception) {
            return ApiResult.Failure.NetworkError(e)
        }

        val data = try {
            response.body<UserDataWrapper>()
        } catch (e: Exception) {
            return ApiResult.Failure.SerialisationError(e.message ?: "Malformed participant info response")
        }

        // The outcome comes from the body's success flag, not from the HTTP status. A decodable
        // body with success false gives HttpError with error.code, or the HTTP status when that
        // code is absent.
        return if (data.success) {
            ApiResult.Success(ParticipantInfo.fromUserData(data))
        } else {
            ApiResult.Failure.HttpError(
                statusCode = data.error?.code ?: response.status.value, errorMessage = (data.error?.message
                    ?: "Something went wrong")
            )
        }

    }

    /**
     * Posts the meeting id and returns only the new recording's id. Send and decode failures
     * throw.
     */
    override suspend fun startRecording(): RecordingInfo {
        val recordingInfoWrapper: RecordingResponseWrapper =
            client.post("$baseUrl/v2/recordings") {
                setBody(StartRecordingModel(meetingId))
                contentType(ContentType.Application.Json)
            }
                .body()

        return RecordingInfo(recordingInfoWrapper.data.id)
    }

    /**
     * Pause, resume and stop all PUT to the same recording URL and differ only in the action
     * string in the body. The response is discarded, and because the client sets no expectSuccess,
     * a non-2xx status does not throw.
     */
    override suspend fun pauseRecording(recordingInfo: RecordingInfo) {
        client.put("$baseUrl/v2/recordings/${recordingInfo.id}") {
            setBody(PauseRecordingModel("pause"))
            contentType(ContentType.Application.Json)
        }
    }

    override suspend fun resumeRecording(recordingInfo: RecordingInfo) {
        client.put("$baseUrl/v2/recordings/${recordingInfo.id}") {
            setBody(ResumeRecordingModel("resume"))
            contentType(ContentType.Application.Json)
        }
    }

    override suspend fun stopRecording(recordingInfo: RecordingInfo) {
        client.put("$baseUrl/v2/recordings/${recordingInfo.id}") {
            setBody(StopRecordingModel("stop"))
            contentType(ContentType.Application.Json)
        }
    }

    /**
     * Looks up the active recording by meeting id. Decoding throws if the response does not match
     * RecordingResponseWrapper.
     */
    override suspend fun getActiveRecording(): RecordingInfo {
        val recordingInfoWrapper: RecordingResponseWrapper =
            client.get("$baseUrl/v2/recordings/active-recording/$meetingId") {
                contentType(ContentType.Application.Json)
            }.body()

        return RecordingInfo(recordingInfoWrapper.data.id)
    }

    /**
     * Lists the plugins available to the token's user. The body is decoded straight into
     * MultiplePluginResponse.
     */
    override suspend fun getPlugins(): MultiplePluginResponse {
        val url = "$baseUrl/v2/plugins/user"
        return client.get(url) {
            contentType(ContentType.Application.Json)
        }.body()
    }

    override suspend fun getPluginDetails(pluginId: String): PluginResponse {
        val url = "$baseUrl/v2/plugins/view/$pluginId"
        return client.get(url) {
            contentType(ContentType.Application.Json)
        }.body()
    }

    /**
     * A fresh client is built on each call and closed in finally, even when the request or
     * decoding throws. The body is fully decoded before close runs.
     */
    override suspend fun getPluginConfig(pluginBaseUrl: String): PluginConfigResponse {
        // The plugin host is outside baseUrl, so this request uses a client without the default headers.
        val pluginClient = HttpClient {
            install(ContentNegotiation) { json(BaseApiService.json) }
            install(HttpTimeout) {
                socketTimeoutMillis = 30_000
                requestTimeoutMillis = 30_000
                connectTimeoutMillis = 30_000
            }
        }
        try {
            return pluginClient.get("$pluginBaseUrl/dyte-config.json") {
                contentType(ContentType.Application.Json)
            }.body()
        } finally {
            pluginClient.close()
        }
    }

    /**
     * Sends both the meeting id and the peer id in the authorization body.
     */
    override suspend fun authorizePlugin(pluginId: String): PluginAuthResponse {
        val url = "$baseUrl/v2/plugins/authorize/$pluginId"
        return client.post(url) {
            contentType(ContentType.Application.Json)
            setBody(PluginAuthorizationModel(meetingId, peerId))
        }.body()
    }

    /**
     * Uses an absolute URL, so baseUrl does not apply, but the default headers still do.
     */
    override suspend fun uploadLogs(logs: PostRtkLogs): Unit {
        client.post("https://logs.service.example/otel/logs") {
            contentType(ContentType.Application.Json)
            setBody(logs)
        }
    }

    /**
     * Reads the same endpoint as getActiveLivestream, keeping only the playback URL.
     */
    override suspend fun getLivestreamUrl(): String {
        val url = "$baseUrl/v2/meetings/$meetingId/active-livestream"
        val response = client.get(url).body<ActiveLivestreamResponse>()
        return response.data.url
    }

    /**
     * The response is decoded, so a malformed body throws, but its contents are not used.
     */
    override suspend fun startLivestream(): Unit {
        val url = "$baseUrl/v2/meetings/$meetingId/livestreams"
        val response = client.post(url).body<StartLivestreamResponse>()
    }

    /**
     * Same pattern as startLivestream: the decoded StopLivestreamResponse only serves to surface a
     * malformed body as an exception.
     */
    override suspend fun stopLivestream() {
        val url = "$baseUrl/v2/meetings/$meetingId/active-livestream/stop"
        val response = client.post(url).body<StopLivestreamResponse>()
    }

    /**
     * If the primary request throws or returns a non-2xx status, the legacy lookup runs instead.
     * That fallback is called without an argument, so its result is masked by its default. A 2xx
     * response that fails to decode, or that has no location, returns null without trying the
     * legacy service.
     */
    override suspend fun getIpDetails(peerId: String, maskIp: Boolean): IpDetailsResponsePayload? {
        val responseV2 = try {
            client.get("https://location.service.example")
        } catch (e: Exception) {
            null
        } ?: return getLegacyLocation()

        // Any status from 200 to 299 is accepted here, unlike the exact 200 required by the legacy
        // path.
        if (responseV2.status.value !in 200..299) {
            return getLegacyLocation()
        }

        return try {
            val ipDetails: IpDetailsResponsePayload = run {
                val bodyV2 = responseV2.bodyAsText()
                val ipDetailsV2 =
                    BaseApiService.json.decodeFromString(IpDetailsResponsePayload.serializer(), bodyV2)
                // Replace the last two octets of the IP when masking is requested.
                if (maskIp) ipDetailsV2.copy(ip = maskIpAddress(ipDetailsV2.ip))
                else ipDetailsV2
            }
            // A decoded payload without a location is treated as no result at all.
            ipDetails.takeIf { it.location != null }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Every failure (send exception, non-200 status, unreadable or undecodable body) returns null,
     * so the caller never sees an exception from this path.
     */
    private suspend fun getLegacyLocation(maskIp: Boolean = true): IpDetailsResponsePayload? {

        val responseLegacy = try {
            client.post("https://location-legacy.service.example/?token=LOCATION_TOKEN_PLACEHOLDER&peerId=$peerId")
        } catch (e: Exception) {
            null
        } ?: return null

        // Only exactly 200 is accepted.
        if (responseLegacy.status.value != 200) {
            return null
        }

        return try {
            val ipResponse = run {
                val bodyLegacy = responseLegacy.bodyAsText()
                val ipDetailsLegacy =
                    BaseApiService.json.decodeFromString(IpDetailsResponsePayload.serializer(), bodyLegacy)
                // Replace the last two octets of the IP when masking is requested.
                if (maskIp) ipDetailsLegacy.copy(ip = maskIpAddress(ipDetailsLegacy.ip))
                else ipDetailsLegacy
            }
            ipResponse
        } catch (e: Exception) {
            null
        }
    }

    companion object {
        /** Masks the last two octets of an IPv4 address, or all but the first two groups of an IPv6 address, for privacy. */
        private fun maskIpAddress(unmaskedIP: String): String {
            if (unmaskedIP.isBlank()) return ""
            // An address containing ':' is treated as IPv6. "2001:db8:85a3::1" splits into five
            // groups, keeps "2001" and "db8", and becomes "2001:db8::".
            if (unmaskedIP.contains(':')) return unmaskedIP.split(':').take(2).joinToString(":") + "::"
            return unmaskedIP.split('.').take(2).let { it + listOf("0", "0") }.joinToString(".")
        }
    }

    override val apiBaseUrl: String
        get() = baseUrl

    override suspend fun getActiveLivestream(): LivestreamResponse {
        val url = "$baseUrl/v2/meetings/$meetingId/active-livestream"
        val response = client.get(url).body<ActiveLivestreamResponse>()
        return LivestreamResponse(
            status = response.data.status,
            url = response.data.url,
            ingestionCredentials = if (response.data.streamKey != null && response.data.ingestionServer != null) {
                LivestreamIngestionCredentials(
                    ingestionServer = response.data.ingestionServer,
                    streamKey = response.data.streamKey,
                )
            } else null,
        )
    }
}
