/*
 * Uploads a chat file in two steps: it asks the presigned URL service for a put and get location
 * for the file name and current room, then PUTs the file bytes to the put location with a private
 * Ktor client. The room UUID must be set, through the constructor or setRoomUUID, before
 * uploadFile runs; otherwise the upload fails before any request. Every failure is returned as
 * UploadFailed with a message, and only coroutine cancellation escapes as an exception. On success
 * the get location is returned as the link to the uploaded file.
 */
package com.mireto.realtimekit.chat

import com.mireto.realtimekit.network.BaseApiService
import com.mireto.realtimekit.network.PresignedUrlApiService
import com.mireto.realtimekit.observability.RtkLogger
import com.mireto.realtimekit.platform.PlatformFile
import com.mireto.realtimekit.utils.Result

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.header
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import kotlin.coroutines.cancellation.CancellationException

class DefaultChatFileUploader(
    private var roomUUID: String? = null,
    private val presignedUrlApiService: PresignedUrlApiService,
) : ChatFileUploader {
    /**
     * Holds the location pair only after getPresignedUrls has checked that both are non-blank.
     */
    private data class FilePresignedUrls(val putLocation: String, val getLocation: String)

    /**
     * Built lazily, so no client exists until the first upload reaches the PUT.
     */
    private val httpClient: HttpClient by lazy { createPrivateHttpClient() }

    override fun setRoomUUID(uuid: String) {
        roomUUID = uuid
    }

    override suspend fun uploadFile(file: PlatformFile): ChatFileUploader.UploadFileResult {
        val roomUUID0 = roomUUID ?: return ChatFileUploader.UploadFileResult.UploadFailed("roomUUID is null")

        val presignedUrls =
            when (val result = getPresignedUrls(fileName = file.name, roomUUID = roomUUID0)) {
                is Result.Success -> result.value
                is Result.Failure -> {
                    RtkLogger.error("ChatFileUploader::uploadFile::received invalid presigned urls")
                    return ChatFileUploader.UploadFileResult.UploadFailed("Failed to upload file")
                }
            }

        // CancellationException is rethrown so that cancelling the caller's coroutine is not
        // reported as an upload failure; other exceptions, including timeouts, become
        // UploadFailed.
        val uploadFileResponse = try {
            httpClient.put(presignedUrls.putLocation) {
                // The Content-Type header is set only for a non-null, non-blank mime type;
                // otherwise the request carries no explicit type.
                file.mimeType?.takeIf { it.isNotBlank() }?.let {
                    this.header(HttpHeaders.ContentType, it)
                }
                this.setBody(file.content)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            RtkLogger.error("ChatFileUploader::uploadFile::upload request failed")
            return ChatFileUploader.UploadFileResult.UploadFailed("Failed to upload file")
        }
        // Only exactly 200 counts as success, so a 201 or 204 from the storage endpoint is still
        // reported as a failure with its code.
        if (uploadFileResponse.status.value != HttpStatusCode.OK.value) {
            return ChatFileUploader.UploadFileResult.UploadFailed(
                "Failed to upload file, status code: ${uploadFileResponse.status.value}",
            )
        }

        return ChatFileUploader.UploadFileResult.Uploaded(presignedUrls.getLocation)
    }

    private suspend fun getPresignedUrls(
        fileName: String,
        roomUUID: String,
    ): Result<FilePresignedUrls, String> {
        // An empty UUID from setRoomUUID("") passes the null check in uploadFile but is rejected
        // here.
        if (roomUUID.isBlank()) {
            return Result.Failure("roomUUID is blank")
        }
        // A null response or missing data leaves both locations null, which the check below turns
        // into a failure.
        val presignedUrls = presignedUrlApiService.getPresignedUrl(fileName, roomUUID)
        val putLocation = presignedUrls?.data?.putLocation
        val getLocation = presignedUrls?.data?.getLocation

        if (putLocation.isNullOrBlank() || getLocation.isNullOrBlank()) {
            return Result.Failure("invalid presignedUrls")
        }
        return Result.Success(
            FilePresignedUrls(
                putLocation = putLocation,
                getLocation = getLocation,
            ),
        )
    }

    private fun createPrivateHttpClient(): HttpClient =
        HttpClient {
            install(ContentNegotiation) {
                json(BaseApiService.json)
            }
            // Each timeout is 30 seconds; exceeding one throws inside the PUT and is caught as a
            // generic upload failure.
            install(HttpTimeout) {
                socketTimeoutMillis = 30_000L
                requestTimeoutMillis = 30_000L
                connectTimeoutMillis = 30_000L
            }
        }
}
