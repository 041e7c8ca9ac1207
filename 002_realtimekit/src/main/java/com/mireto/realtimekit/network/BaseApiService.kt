/*
 * Gives subclasses an HTTP client that logs requests and decodes JSON bodies through one shared
 * Json setup.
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

open class BaseApiService {
    /**
     * Each instance builds its own client, while the json config in the companion object is shared
     * by all instances.
     */
    val client: HttpClient = HttpClient {
        // LogLevel.INFO logs only the method, URL and status of every request not filtered out below.
        install(Logging) {
            level = LogLevel.INFO
            logger = Logger.SIMPLE
            filter { request ->
                // Exclude logging requests to da-collector
                !request.url.host.contains("da-collector")
            }
        }
        install(ContentNegotiation) {
            json(json)
        }
    }

    companion object {
        /**
         * ignoreUnknownKeys lets responses with extra fields still decode, and encodeDefaults
         * writes properties left at their default values into outgoing bodies.
         */
        val json = Json {
            encodeDefaults = true
            prettyPrint = true
            isLenient = true
            ignoreUnknownKeys = true
        }
    }
}
