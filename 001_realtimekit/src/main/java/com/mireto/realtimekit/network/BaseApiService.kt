/*
 * Builds a Ktor HttpClient that logs all traffic and encodes and decodes JSON bodies; the
 * companion Json config is shared by every instance and subclass, while each instance builds its
 * own client.
 */
package com.mireto.realtimekit.network

import io.ktor.client.HttpClient
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.plugins.logging.SIMPLE
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

/**
 * Base class for API services. Sets up the HttpClient with Logging and JSON serialization/deserialization.
 */
open class BaseApiService {
    companion object {
        val json =
            Json {
                encodeDefaults = true
                prettyPrint = true
                isLenient = true
                // Response fields that the target models do not declare are skipped instead of
                // failing decoding.
                ignoreUnknownKeys = true
            }
    }

    val client =
        HttpClient {
            install(Logging) {
                logger = Logger.SIMPLE
                // ALL logs headers and bodies, so request and response payloads reach the log.
                level = LogLevel.ALL
            }
            install(ContentNegotiation) {
                json(json)
            }
        }
}
