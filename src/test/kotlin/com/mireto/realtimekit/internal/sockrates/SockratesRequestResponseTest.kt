/*
 * Runs a local Ktor Netty WebSocket server on a free port and checks Sockrates' request and
 * response against it. Requests go out as encoded SocketMessage binary frames, and the server
 * sends a decoy under the id "other" before the real reply, so the first test shows that replies
 * are matched by id and not by arrival order. The second test uses an event that the server
 * ignores, to show that an unanswered request fails with ResponseTimeout carrying the configured
 * timeout. Dispatchers.Main is swapped for a single-thread executor around each test, and the
 * server is started before each test and stopped after it.
 */
package com.mireto.realtimekit.internal.sockrates

import com.mireto.realtimekit.proto.SocketMessage
import com.mireto.realtimekit.utils.Result
import io.ktor.server.application.install
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.readBytes
import java.net.ServerSocket
import java.util.concurrent.Executors
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import okio.ByteString.Companion.toByteString
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SockratesRequestResponseTest {
    /**
     * A single-thread dispatcher that stands in for Dispatchers.Main during each test; tearDown
     * closes it.
     */
    private val main = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    /**
     * Binding port 0 asks the OS for a free port, and use closes the socket at once so the server
     * can bind that port.
     */
    private val port = ServerSocket(0).use { it.localPort }

    // Answers each request first with a message under another id, then under the request's id
    // with the payload reversed, so the client has to match the reply by its id.
    private val server = embeddedServer(Netty, port = port, host = "127.0.0.1") {
        install(WebSockets)
        routing {
            webSocket("/ws") {
                for (frame in incoming) {
                    // Only binary frames carry SocketMessages, so text and other frames are
                    // skipped.
                    if (frame !is Frame.Binary) continue
                    val request = SocketMessage.ADAPTER.decode(frame.readBytes())
                    // SILENT_EVENT gets no reply at all, which is what drives the timeout test.
                    if (request.event == SILENT_EVENT) continue
                    // The payload comes back reversed, so [1, 2, 3] becomes [3, 2, 1].
                    val reply = request.payload!!.toByteArray().reversedArray().toByteString()
                    // The decoy drops the first byte as well, so for [3, 2, 1] it carries [2, 1]
                    // under id "other"; a client that took the first frame would fail the id and
                    // payload checks.
                    send(Frame.Binary(true, SocketMessage.ADAPTER.encode(SocketMessage(request.event, "other", reply.substring(1)))))
                    send(Frame.Binary(true, SocketMessage.ADAPTER.encode(SocketMessage(request.event, request.id, reply))))
                }
            }
        }
    }

    @Before
    fun setUp() {
        // Main is set before the server starts and before any test code can dispatch to it.
        Dispatchers.setMain(main)
        server.start(wait = false)
    }

    @After
    fun tearDown() {
        // Stops with no grace period and no timeout so that each test ends quickly.
        server.stop(0, 0)
        // Main is reset before the executor behind it is closed.
        Dispatchers.resetMain()
        main.close()
    }

    @Test
    fun requestIsFramedAsSocketMessageAndReplyIsMatchedById() = runBlocking {
        val sockrates = Sockrates("ws://127.0.0.1:$port/ws")
        // The listener object keeps the interface's default for every callback; the test needs a
        // Success here before it sends any request.
        assert(sockrates.connect(object : SockratesWSListener {}) is Result.Success)

        // Event 7 under id "req-1" with payload [1, 2, 3]; the real reply must echo the event and
        // id and carry [3, 2, 1].
        val result = sockrates.requestResponse(7, "req-1", byteArrayOf(1, 2, 3))

        val reply = (result as Result.Success).value
        assertEquals("req-1", reply.id)
        assertEquals(7, reply.event)
        assertEquals(listOf<Byte>(3, 2, 1), reply.payload!!.toByteArray().toList())
        sockrates.disconnect()
    }

    @Test
    fun unansweredRequestFailsWithResponseTimeout() = runBlocking {
        // A one-second response timeout keeps this test short, and the test asserts on that same
        // value below.
        val sockrates = Sockrates("ws://127.0.0.1:$port/ws", SockratesConfiguration(responseTimeout = 1.seconds))
        sockrates.connect(object : SockratesWSListener {})

        val result = sockrates.requestResponse(SILENT_EVENT, "req-2", byteArrayOf(1))

        // The cast throws if the failure is any other reason, so the test also checks which
        // failure it is.
        val reason = (result as Result.Failure).value as RequestResponseFailureReason.ResponseTimeout
        assertEquals(1.seconds, reason.timeout)
        sockrates.disconnect()
    }

    private companion object {
        const val SILENT_EVENT = 9
    }
}
