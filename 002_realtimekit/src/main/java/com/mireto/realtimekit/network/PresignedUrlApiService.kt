/*
 * Requests a presigned upload URL for a file in a room. It POSTs a JSON body of room UUID and
 * filename to the meetings endpoint under baseUrl, using the client inherited from BaseApiService,
 * and returns the decoded response.
 */
package com.mireto.realtimekit.network

import com.mireto.realtimekit.network.models.PresignedUrlResponse
import io.ktor.client.call.body
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

internal class PresignedUrlApiService(
    private val baseUrl: String
) : BaseApiService() {

    @Serializable
    private data class PresignedUrlRequest2(
        @SerialName("roomUUID") val roomUuid: String,
        val filename: String?
    )

    suspend fun getPresignedUrl(filename: String, roomUuid: String): PresignedUrlResponse? {
        return try {
            val client = client
            val statement = client.preparePost("$baseUrl/v1/meetings/genPreSignedUploadUrl") {
                contentType(ContentType.Application.Json)
                setBody(
                    PresignedUrlRequest2(
                        roomUuid = roomUuid,
                        filename = filename
                    )
                )
            }
            statement.execute().body<PresignedUrlResponse?>()
        } catch (e: Exception) {
            null
        }
    }
}
