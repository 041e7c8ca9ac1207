package com.mireto.realtimekit.network

import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.okhttp.OkHttp
import java.util.concurrent.TimeUnit
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient

/**
 * Creates HttpClient instances backed by a shared OkHttpClient.
 */
class RtkHttpClientEngine {
    // Create connection pool with 5 max idle connections and 5 minute keep-alive
    private val connectionPool =
        ConnectionPool(
            maxIdleConnections = 5,
            keepAliveDuration = 5L,
            timeUnit = TimeUnit.MINUTES,
        )

    // Create OkHttpClient with custom connection pool
    private val okHttpClient =
        OkHttpClient.Builder()
            .connectionPool(connectionPool)
            .retryOnConnectionFailure(true)
            .build()

    /**
     * Creates a new HttpClient with the custom OkHttpClient configuration.
     * @param block The configuration block for the HttpClient.
     * @return A configured HttpClient instance.
     */
    fun createHttpClient(block: HttpClientConfig<*>.() -> Unit): HttpClient {
        // Every client returned here shares one OkHttpClient, and so one connection pool and one
        // retry setting. Evicting the pool affects all of them.
        return HttpClient(OkHttp) {
            // Use the custom OkHttpClient that includes our connection pool
            engine {
                // With a preconfigured client, OkHttp-level settings come from okHttpClient rather
                // than from the Ktor engine config.
                preconfigured = okHttpClient
            }
            // Apply any additional configuration from the block
            block()
        }
    }

    /**
     * Removes all idle connections from the connection pool.
     */
    fun evictConnectionPool() {
        // Removes only idle connections; connections in use stay open. Clients remain usable, and
        // later requests open new connections.
        connectionPool.evictAll()
    }
}
