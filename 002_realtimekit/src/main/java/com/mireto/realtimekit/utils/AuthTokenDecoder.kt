package com.mireto.realtimekit.utils

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.io.encoding.Base64

/**
 * Utility class for decoding JWT tokens used for authentication
 */
class AuthTokenDecoder {
    /**
     * Payload data extracted from auth token
     */
    class AuthTokenPayload(
        val meetingId: String,
        val orgId: String,
        val participantId: String,
    )

    /**
     * Result of token decoding operation
     */
    sealed interface DecodeResult {
        class Success(
            val payload: AuthTokenPayload,
        ) : DecodeResult

        class Failure(
            val message: String,
        ) : DecodeResult
    }

    /**
     * Decodes a JWT token and extracts payload data
     *
     * @param authToken The JWT token in format header.payload.signature
     * @return DecodeResult containing either the decoded payload or an error message
     */
    fun decode(authToken: String): DecodeResult {
        // Only the middle segment is read, and the header and signature are only counted. "a.b"
        // and "a.b.c.d" both fail here.
        val parts = authToken.split(".")
        if (parts.size != 3) {
            return DecodeResult.Failure("Invalid JWT token. Should have 3 parts")
        }

        val payloadJsonObject =
            try {
                val payloadEncoded = parts[1]
                // Uses the URL-safe alphabet with optional padding, so two bytes decode from
                // either "xxx" or "xxx=".
                val payloadJson = Base64.UrlSafe.withPadding(Base64.PaddingOption.ABSENT_OPTIONAL).decode(payloadEncoded).decodeToString()
                val payloadJsonElement = Json.parseToJsonElement(payloadJson)
                payloadJsonElement.jsonObject
            } catch (e: Exception) {
                return DecodeResult.Failure("Invalid JWT token. ${e.message}")
            }

        // Claim values are trimmed, and a numeric claim such as 42 yields "42". A missing key
        // fails, but a blank value passes as "".
        val meetingId =
            payloadJsonObject["meetingId"]?.jsonPrimitive?.content?.trim()
                ?: return DecodeResult.Failure("Invalid meetingId in JWT token")
        val orgId =
            payloadJsonObject["orgId"]?.jsonPrimitive?.content?.trim()
                ?: return DecodeResult.Failure("Invalid orgId in JWT token")
        val participantId =
            payloadJsonObject["participantId"]?.jsonPrimitive?.content?.trim()
                ?: return DecodeResult.Failure("Invalid participantId in JWT token")

        val data =
            AuthTokenPayload(
                meetingId = meetingId,
                orgId = orgId,
                participantId = participantId,
            )
        return DecodeResult.Success(payload = data)
    }
}
