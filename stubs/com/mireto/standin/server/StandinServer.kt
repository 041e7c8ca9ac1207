// Stand-in for the meeting server (the maker's backend): a Ktor server on 127.0.0.1 with TLS and a
// self-signed certificate made at start, answering the REST calls of the library (api.<domain>,
// api-silos.<domain>, da-collector.<domain>) and its websocket (socket-edge.<domain>/ws).
//
// A test maps those names to 127.0.0.1 with -Djdk.net.hosts.file (src/test/resources/hosts maps the
// names under meet.test), starts `StandinServer().start()`, and uses `baseDomain` ("meet.test:<port>")
// as RtkMeetingInfo.baseDomain. start() writes the certificate into a trust store and names it in the
// javax.net.ssl.trustStore properties, which OkHttp's default trust manager reads when a client is built.
package com.mireto.standin.server

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.createRouteScopedPlugin
import io.ktor.server.application.install
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.engine.sslConnector
import io.ktor.server.netty.Netty
import io.ktor.server.netty.NettyApplicationEngine
import io.ktor.server.plugins.origin
import io.ktor.server.request.header
import io.ktor.server.request.receive
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.network.tls.certificates.buildKeyStore
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readBytes
import io.ktor.websocket.readText
import java.io.File
import java.security.KeyStore
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * [port] 0 takes a free port (system property `standin.server.port` gives a fixed one); [domain] is the
 * name under which the library reaches it; the server sends the keepalive text "2" every [pingMillis].
 */
class StandinServer(
    private val port: Int = Integer.getInteger("standin.server.port", 0),
    val domain: String = "meet.test",
    private val pingMillis: Long = 10_000,
) {
    val meetings = ConcurrentHashMap<String, Meeting>()
    private val files = ConcurrentHashMap<String, ByteArray>()
    /** Log batches (api-silos) and call-stat packets (da-collector) received, as JSON text. */
    val logs = CopyOnWriteArrayList<String>()
    val callStats = CopyOnWriteArrayList<String>()
    private var server: EmbeddedServer<NettyApplicationEngine, NettyApplicationEngine.Configuration>? = null
    var boundPort = 0
        private set
    val baseDomain get() = "$domain:$boundPort"
    val fingerprint by lazy { fingerprintOf(keyStore.getCertificate(ALIAS).encoded) }

    private val keyStore: KeyStore by lazy {
        buildKeyStore {
            certificate(ALIAS) {
                password = PASSWORD
                domains = listOf(domain) + listOf("api", "socket-edge", "api-silos", "da-collector").map { "$it.$domain" }
            }
        }
    }

    /** The trust store holding this server's certificate, written at start. */
    val trustStore: File by lazy {
        File.createTempFile("standin-trust", ".p12").apply {
            deleteOnExit()
            val trust = KeyStore.getInstance("PKCS12").apply { load(null, null) }
            trust.setCertificateEntry(ALIAS, keyStore.getCertificate(ALIAS))
            outputStream().use { trust.store(it, PASSWORD.toCharArray()) }
        }
    }

    fun meeting(id: String): Meeting = meetings.computeIfAbsent(id) { Meeting(it, this) }

    fun start(): StandinServer {
        System.setProperty("javax.net.ssl.trustStore", trustStore.path)
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        val s = embeddedServer(Netty, configure = {
            sslConnector(keyStore, ALIAS, { PASSWORD.toCharArray() }, { PASSWORD.toCharArray() }) {
                host = "127.0.0.1"
                port = this@StandinServer.port
            }
        }) {
            install(WebSockets)
            routing { rest(); socket() }
        }
        server = s.start(wait = false)
        boundPort = runBlocking { s.engine.resolvedConnectors().first().port }
        return this
    }

    fun stop() {
        server?.stop(100, 1000)
        server = null
    }

    private fun io.ktor.server.routing.Route.socket() = route("/ws") {
        // A socket for a peer whose session the server ended is refused before the upgrade.
        install(createRouteScopedPlugin("EndedPeers") {
            onCall { call ->
                val q = call.request.queryParameters
                if (q["peerID"] in (Claims.of(q["authToken"])?.let { meetings[it.meetingId]?.ended } ?: emptySet())) {
                    call.respond(HttpStatusCode.Forbidden)
                }
            }
        })
        webSocket { socketSession() }
    }

    private suspend fun io.ktor.server.websocket.DefaultWebSocketServerSession.socketSession() {
        val q = call.request.queryParameters
        val token = q["authToken"]
        val claims = Claims.of(token)
        val peerId = q["peerID"]
        if (claims == null || peerId == null || (q["roomID"] ?: claims.meetingId) != claims.meetingId) {
            close(CloseReason(CloseReason.Codes.VIOLATED_POLICY, "invalid token or peer"))
            return
        }
        val meeting = meeting(claims.meetingId)
        val peer = meeting.connect(Peer(peerId, claims, token!!, this), q["oldPeerID"])
        var dropped = true
        val pings = launch {
            while (true) {
                delay(pingMillis)
                outgoing.send(Frame.Text("2"))
            }
        }
        try {
            for (frame in incoming) when (frame) {
                is Frame.Text -> if (frame.readText() == "2") outgoing.send(Frame.Text("3"))
                is Frame.Binary -> meeting.handle(peer, frame.readBytes())
                else -> {}
            }
            dropped = closeReason.await()?.code != CloseReason.Codes.NORMAL.code
        } finally {
            pings.cancel()
            val session = this
            call.application.launch { meeting.disconnect(peer, session, dropped) }
        }
    }

    private fun io.ktor.server.routing.Route.rest() {
        get("/v2/internals/participant-details") {
            val c = call.claims() ?: return@get
            val socketHost = call.request.origin.serverHost.removePrefix("api.") + ":" + call.request.origin.serverPort
            call.json(buildJsonObject {
                put("success", true)
                put("data", participantDetails(c, meeting(c.meetingId).title, socketHost))
            })
        }
        get("/iceservers") {
            val c = call.claims() ?: return@get
            call.json(buildJsonObject {
                // Both entries name this server's own port, where only the HTTPS and websocket
                // connector listens. A client sending STUN or TURN requests there gets no STUN or
                // TURN answers, as it would from a real STUN or TURN server.
                putJsonArray("iceServers") {
                    add(buildJsonObject { put("url", "stun:${call.request.origin.serverHost}:$boundPort") })
                    add(buildJsonObject {
                        put("url", "turn:${call.request.origin.serverHost}:$boundPort?transport=tcp")
                        put("username", c.participantId)
                        put("credential", UUID.nameUUIDFromBytes(c.participantId.toByteArray()).toString())
                        put("credentialType", "password")
                    })
                }
            })
        }
        post("/v2/recordings") {
            val c = call.claims() ?: return@post
            val body = Json.parseToJsonElement(call.receiveText()).jsonObject
            val m = meeting((body["meeting_id"] as? JsonPrimitive)?.content ?: c.meetingId)
            val id = m.recordingId ?: UUID.randomUUID().toString()
            m.recordingId = id
            m.recording(40)
            call.json(buildJsonObject { put("success", true); putJsonObject("data") { put("id", id) } })
        }
        put("/v2/recordings/{id}") {
            val c = call.claims() ?: return@put
            val m = meeting(c.meetingId)
            val action = (Json.parseToJsonElement(call.receiveText()).jsonObject["action"] as? JsonPrimitive)?.content
            if (m.recordingId != call.parameters["id"]) return@put call.json(failure(404, "no such recording"), HttpStatusCode.NotFound)
            when (action) {
                "pause" -> m.recording(42)
                "resume" -> m.recording(40)
                "stop" -> m.recording(41).also { m.recordingId = null }
                else -> return@put call.json(failure(400, "unknown action $action"), HttpStatusCode.BadRequest)
            }
            call.json(buildJsonObject { put("success", true); putJsonObject("data") { put("id", call.parameters["id"]) } })
        }
        get("/v2/recordings/active-recording/{meetingId}") {
            call.claims() ?: return@get
            val id = meeting(call.parameters["meetingId"]!!).recordingId
                ?: return@get call.json(failure(404, "no active recording"), HttpStatusCode.NotFound)
            call.json(buildJsonObject { put("success", true); putJsonObject("data") { put("id", id) } })
        }
        post("/v2/meetings/{id}/livestreams") {
            call.claims() ?: return@post
            val m = meeting(call.parameters["id"]!!)
            m.livestreamUrl = "https://api.$baseDomain/live/${m.id}/index.m3u8"
            m.livestream(8)
            call.json(buildJsonObject { put("success", true); put("data", livestream(m)) })
        }
        post("/v2/meetings/{id}/active-livestream/stop") {
            call.claims() ?: return@post
            val m = meeting(call.parameters["id"]!!)
            m.livestream(9)
            m.livestreamUrl = null
            call.json(buildJsonObject { put("success", true); putJsonObject("data") { put("message", "stopped") } })
        }
        get("/v2/meetings/{id}/active-livestream") {
            call.claims() ?: return@get
            val m = meeting(call.parameters["id"]!!)
            if (m.livestreamUrl == null) return@get call.json(failure(404, "no active livestream"), HttpStatusCode.NotFound)
            call.json(buildJsonObject { put("success", true); put("data", livestream(m)) })
        }
        get("/v2/meetings/{id}/active-transcript") {
            call.claims() ?: return@get
            val id = call.parameters["id"]!!
            call.json(buildJsonObject {
                put("success", true)
                putJsonObject("data") { put("transcript_download_url", "https://api.$baseDomain/transcripts/$id.csv") }
            })
        }
        get("/transcripts/{file}") {
            val id = call.parameters["file"]!!.removeSuffix(".csv")
            call.respondText(meetings[id]?.transcript?.toString() ?: "", ContentType.Text.CSV)
        }
        post("/v2/meetings/chat-upload") {
            call.claims() ?: return@post
            val body = Json.parseToJsonElement(call.receiveText()).jsonObject
            val key = "${(body["roomUUID"] as? JsonPrimitive)?.content}/${UUID.randomUUID()}/" +
                ((body["filename"] as? JsonPrimitive)?.content ?: "file")
            val url = "https://api.$baseDomain/uploads/$key"
            call.json(buildJsonObject { putJsonObject("data") { put("put_location", url); put("get_location", url) } })
        }
        put("/uploads/{key...}") {
            files[call.parameters.getAll("key")!!.joinToString("/")] = call.receive<ByteArray>()
            call.respondText("", status = HttpStatusCode.OK)
        }
        get("/uploads/{key...}") {
            val bytes = files[call.parameters.getAll("key")!!.joinToString("/")]
                ?: return@get call.respondText("", status = HttpStatusCode.NotFound)
            call.respondBytes(bytes)
        }
        post("/otel/logs") {
            call.claims() ?: return@post
            val bytes = call.receive<ByteArray>()
            logs += String(if (call.request.header("Content-Encoding") == "gzip") GZIPInputStream(bytes.inputStream()).readBytes() else bytes)
            call.json(buildJsonObject { put("success", true) })
        }
        post("/api/v1/message") {
            call.claims() ?: return@post
            callStats += call.receiveText()
            call.json(buildJsonObject { put("success", true) })
        }
    }

    private fun livestream(m: Meeting) = buildJsonObject {
        put("playback_url", m.livestreamUrl ?: "")
        put("status", if (m.livestreamUrl != null) "LIVE" else "OFFLINE")
        if (m.livestreamUrl != null) {
            put("stream_key", m.id)
            put("ingest_server", "rtmps://api.$baseDomain/live")
        }
    }

    /** The bearer token's claims, or null after answering 401. */
    private suspend fun ApplicationCall.claims(): Claims? =
        Claims.of(request.header("Authorization")?.removePrefix("Bearer ")) ?: null.also {
            json(failure(401, "invalid auth token"), HttpStatusCode.Unauthorized)
        }

    private suspend fun ApplicationCall.json(body: JsonElement, status: HttpStatusCode = HttpStatusCode.OK) =
        respondText(body.toString(), ContentType.Application.Json, status)

    private companion object {
        const val ALIAS = "standin"
        const val PASSWORD = "standin"
    }
}
