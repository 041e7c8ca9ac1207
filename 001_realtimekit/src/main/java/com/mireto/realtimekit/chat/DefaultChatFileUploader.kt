/*
 * Uploads a chat file in two steps: it asks the API client for an upload/download URL pair for the
 * file name and room, then PUTs the file bytes to the upload URL with its own HTTP client. On a
 * 200 response it reports the download URL as the uploaded location. A failure at either step is
 * logged and returned as UploadFailed, while coroutine cancellation is passed on to the caller.
 */
package com.mireto.realtimekit.chat

import com.mireto.realtimekit.network.BaseApiService
import com.mireto.realtimekit.network.IApiClient
import com.mireto.realtimekit.observability.RtkLogger
import com.mireto.realtimekit.platform.PlatformFile
import com.mireto.realtimekit.utils.Result
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import kotlin.coroutines.cancellation.CancellationException

/**
 *  Default [ChatFileUploader] that uploads files through presigned URLs (putLocation/getLocation)
 *  obtained from the API client. The file content is PUT to putLocation and getLocation is returned.
 */
internal class DefaultChatFileUploader(
    private val roomUUID: String,
    private val apiClient: IApiClient,
) : ChatFileUploader {

    private data class FilePresignedUrls(
        val putLocation: String,
        val getLocation: String,
    )

    /**
     * Built on the first upload, then reused for every later upload by this instance.
     */
    private val httpClient: HttpClient by lazy { createPrivateHttpClient() }

    override suspend fun uploadFile(file: PlatformFile): ChatFileUploader.UploadFileResult {
        // If the URL lookup fails, the method returns here and sends no upload request.
        val presignedUrls = when (val presignedUrlResult = getPresignedUrls(file.name, roomUUID)) {
            is Result.Success -> presignedUrlResult.value
            is Result.Failure -> {
                RtkLogger.error("ChatFileUploader::uploadFile::received invalid presigned urls")
                return ChatFileUploader.UploadFileResult.UploadFailed("Failed to upload file")
            }
        }

        val httpRequestBuilder = HttpRequestBuilder().apply {
            url(presignedUrls.putLocation)

            // Set content type if mime type is available
            file.mimeType?.let {
                // A null or blank mime type leaves out the Content-Type header.
                if (it.isNotBlank()) {
                    header(HttpHeaders.ContentType, it)
                }
            }

            // Handle file content
            setBody(file.content)

            method = HttpMethod.Put
        }

        // The statement is only prepared here; nothing is sent until execute() runs below.
        val response = HttpStatement(httpRequestBuilder, httpClient)

        val uploadFileResponse = try {
            response.execute()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            RtkLogger.error("ChatFileUploader::uploadFile::upload request failed")
            return ChatFileUploader.UploadFileResult.UploadFailed("Failed to upload file")
        }
        // Only an exact 200 counts as success, so a 201 or 204 also gives UploadFailed, with the
        // code in the message.
        return if (uploadFileResponse.status.value == HttpStatusCode.OK.value) {
            ChatFileUploader.UploadFileResult.Uploaded(presignedUrls.getLocation)
        } else {
            return ChatFileUploader.UploadFileResult.UploadFailed(
                "Failed to upload file, status code: ${uploadFileResponse.status.value}",
            )
        }
    }

    private suspend fun getPresignedUrls(
        fileName: String,
        roomUUID: String,
    ): Result<FilePresignedUrls, String> {
        // A blank room id fails before any network call.
        if (roomUUID.isBlank()) return Result.Failure("roomUUID is blank")

        val presignedUrls = apiClient.getPresignedUrl(fileName, roomUUID)
        val putLocation = presignedUrls?.data?.putLocation
        val getLocation = presignedUrls?.data?.getLocation

        // Both URLs are required: a null response, null data, or a null or blank putLocation or
        // getLocation each give a Failure.
        return if (putLocation.isNullOrBlank() || getLocation.isNullOrBlank()) {
            Result.Failure("invalid presignedUrls")
        } else {
            Result.Success(FilePresignedUrls(putLocation = putLocation, getLocation = getLocation))
        }
    }

    private fun createPrivateHttpClient(): HttpClient {
        return HttpClient {
            install(ContentNegotiation) {
                json(BaseApiService.json)
            }
            // Connect, socket and whole-request timeouts are each 30 000 ms, that is 30 seconds.
            install(HttpTimeout) {
                socketTimeoutMillis = 30_000
                requestTimeoutMillis = 30_000
                connectTimeoutMillis = 30_000
            }
        }
    }
}
