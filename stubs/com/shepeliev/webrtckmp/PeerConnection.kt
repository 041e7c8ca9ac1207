// Stand-in for the WebRTC engine's PeerConnection (com.shepeliev.webrtckmp, not served here).
// It writes a real SDP offer for the transceivers it holds and an answer to a remote offer (mids,
// directions, codecs, msid, ssrc), keeps both descriptions, and reports ICE as connected once
// both sides are set. Data channels reach a peer in the same process; no media is carried.
package com.shepeliev.webrtckmp

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import java.net.InetAddress
import java.security.MessageDigest
import java.util.UUID
import kotlin.random.Random

class RtpSender internal constructor(track: MediaStreamTrack?, encodings: List<RtpEncodingParameters>) {
    var track: MediaStreamTrack? = track
        internal set
    var parameters: RtpParameters = RtpParameters(encodings)
    internal val ssrc = Random.nextLong(1, 0xFFFFFFFFL)

    suspend fun replaceTrack(track: MediaStreamTrack?) {
        this.track = track
    }
}

class RtpReceiver internal constructor(val track: MediaStreamTrack?)

class RtpTransceiver internal constructor(
    val mid: String,
    internal val kind: MediaStreamTrackKind,
    var direction: RtpTransceiverDirection,
    val sender: RtpSender,
    val receiver: RtpReceiver,
    internal val streamIds: List<String>,
)

class TrackEvent internal constructor(
    val receiver: RtpReceiver,
    val streams: List<MediaStream>,
    val track: MediaStreamTrack?,
    val transceiver: RtpTransceiver,
)

class PeerConnection(private var configuration: RtcConfiguration) {
    private val transceivers = mutableListOf<RtpTransceiver>()
    private val channels = mutableListOf<DataChannel>()
    private var localDescription: SessionDescription? = null
    private var remoteDescription: SessionDescription? = null
    private var remoteSections: List<RemoteSection> = emptyList()
    private val ufrag = token(8)
    private val pwd = token(24)
    private val cname = token(16)
    /**
     * Derived from the ICE password rather than from a DTLS certificate as WebRTC does, so it
     * matches no key and only has the right form.
     */
    private val fingerprint = MessageDigest.getInstance("SHA-256").digest(pwd.toByteArray())
        .joinToString(":") { "%02X".format(it) }
    private val sessionId = Random.nextLong(1, Long.MAX_VALUE)
    private var version = 1L
    private var closed = false
    private var peer: PeerConnection? = null
    private var applicationMid: String? = null
    private var connected = false

    init {
        live[ufrag] = this
    }

    internal val trackEvents = MutableSharedFlow<TrackEvent>(replay = 64)
    internal val iceConnectionStates = MutableSharedFlow<IceConnectionState>(replay = 1)
    internal val iceGatheringStates = MutableSharedFlow<IceGatheringState>(replay = 1)
    internal val signalingStates = MutableSharedFlow<SignalingState>(replay = 1)
    internal val iceCandidates = MutableSharedFlow<IceCandidate>(replay = 16)
    internal val removedCandidates = MutableSharedFlow<List<IceCandidate>>(replay = 16)
    internal val negotiationNeeded = MutableSharedFlow<Unit>(replay = 1)
    internal val dataChannels = MutableSharedFlow<DataChannel>(replay = 16)

    /**
     * The configuration is only stored: no ICE server in it is ever contacted and nothing here
     * reads it again, whereas WebRTC applies the new servers to gathering.
     */
    fun setConfiguration(configuration: RtcConfiguration): Boolean {
        this.configuration = configuration
        return !closed
    }

    fun addTransceiver(track: MediaStreamTrack?, kind: MediaStreamTrackKind, init: CommonRtpTransceiverInit): RtpTransceiver? {
        if (closed) return null
        val transceiver = RtpTransceiver(
            mid = nextMid(), kind = kind, direction = init.direction,
            sender = RtpSender(track, init.sendEncodings), receiver = RtpReceiver(null),
            streamIds = init.streams.map { it.id },
        )
        transceivers += transceiver
        // Fires on every added transceiver, even in the middle of a negotiation, whereas WebRTC
        // raises negotiation-needed only when signaling is stable and a new negotiation is needed.
        negotiationNeeded.tryEmit(Unit)
        return transceiver
    }

    fun removeTrack(sender: RtpSender): Boolean {
        val transceiver = transceivers.firstOrNull { it.sender === sender } ?: return false
        sender.track = null
        transceiver.direction = when (transceiver.direction) {
            RtpTransceiverDirection.SendRecv -> RtpTransceiverDirection.RecvOnly
            RtpTransceiverDirection.SendOnly -> RtpTransceiverDirection.Inactive
            else -> transceiver.direction
        }
        negotiationNeeded.tryEmit(Unit)
        return true
    }

    fun createDataChannel(label: String): DataChannel? {
        if (closed) return null
        // Each new channel signals negotiation here; WebRTC asks for it only for the first
        // channel, which adds the one application section that later channels share.
        return DataChannel(label).also { channels += it; negotiationNeeded.tryEmit(Unit) }
    }

    /**
     * The options are ignored, so an ICE restart asked for in them keeps this object's fixed ufrag
     * and pwd, whereas WebRTC then writes fresh ICE credentials.
     */
    suspend fun createOffer(options: OfferAnswerOptions): SessionDescription {
        check(!closed) { "PeerConnection is closed" }
        val sections = transceivers.map { t ->
            Section(t.mid, t.kind, t.direction, t.sender.track.takeIf { t.direction.sends() }, t.streamIds, t.sender.ssrc, null)
        }
        val application = if (channels.isEmpty()) null else applicationMid ?: nextMid().also { applicationMid = it }
        return SessionDescription(SessionDescriptionType.Offer, write(sections, "actpass", application))
    }

    suspend fun createAnswer(options: OfferAnswerOptions): SessionDescription {
        val remote = checkNotNull(remoteDescription) { "createAnswer needs a remote offer" }
        check(remote.type == SessionDescriptionType.Offer) { "the remote description is not an offer" }
        val sections = remoteSections.filter { it.kind != null }.map { r ->
            val t = transceivers.first { it.mid == r.mid }
            // The answer sends only what the offer receives and receives only what it sends.
            val sends = t.direction.sends() && r.direction in setOf("recvonly", "sendrecv")
            val receives = t.direction.receives() && r.direction in setOf("sendonly", "sendrecv")
            val direction = RtpTransceiverDirection.entries.first { it.sends() == sends && it.receives() == receives }
            Section(t.mid, t.kind, direction, t.sender.track.takeIf { sends }, t.streamIds, t.sender.ssrc, r)
        }
        val application = remoteSections.firstOrNull { it.kind == null }?.mid
        return SessionDescription(SessionDescriptionType.Answer, write(sections, "active", application))
    }

    suspend fun setLocalDescription(description: SessionDescription) {
        check(!closed) { "PeerConnection is closed" }
        localDescription = description
        // Gathering is simulated: one loopback host candidate on port 9, then Complete at once,
        // where WebRTC gathers candidates from the network and its ICE servers over time.
        iceGatheringStates.emit(IceGatheringState.Gathering)
        iceCandidates.emit(IceCandidate("candidate:1 1 udp 2122260223 ${InetAddress.getLoopbackAddress().hostAddress} 9 typ host"))
        iceGatheringStates.emit(IceGatheringState.Complete)
        settle()
    }

    suspend fun setRemoteDescription(description: SessionDescription) {
        check(!closed) { "PeerConnection is closed" }
        remoteDescription = description
        remoteSections = parse(description.sdp)
        // A remote description written by a PeerConnection of this process makes it the peer.
        peer = Regex("a=ice-ufrag:(\\S+)").find(description.sdp)?.groupValues?.get(1)?.let { live[it] }
        if (description.type == SessionDescriptionType.Offer) {
            for (r in remoteSections) {
                if (transceivers.any { it.mid == r.mid } || r.kind == null) continue
                val receives = r.direction == "sendonly" || r.direction == "sendrecv"
                val track = if (!receives) null
                else if (r.kind == MediaStreamTrackKind.Audio) AudioTrack(r.trackId ?: token(16))
                else VideoTrack(r.trackId ?: token(16), null)
                val transceiver = RtpTransceiver(
                    r.mid, r.kind, if (receives) RtpTransceiverDirection.RecvOnly else RtpTransceiverDirection.Inactive,
                    RtpSender(null, emptyList()), RtpReceiver(track), emptyList(),
                )
                transceivers += transceiver
                if (track != null) {
                    val stream = MediaStream(r.streamId ?: token(16), mutableListOf(track))
                    trackEvents.emit(TrackEvent(transceiver.receiver, listOf(stream), track, transceiver))
                }
            }
        }
        settle()
    }

    /** A candidate is taken once a remote description is set; this stand-in connects without them. */
    suspend fun addIceCandidate(candidate: IceCandidate): Boolean = !closed && remoteDescription != null

    /**
     * Media packet and byte counters are always zero, and only outbound, inbound and one transport
     * entry exist, whereas WebRTC reports measured counts and more kinds of stats.
     */
    suspend fun getStats(): RtcStatsReport = RtcStatsReport(
        (transceivers.flatMap { statsOf(it) } + transportStats()).associateBy { it.id }
    )

    suspend fun getSenderStats(sender: RtpSender): RtcStatsReport =
        RtcStatsReport(transceivers.filter { it.sender === sender }.flatMap { statsOf(it) }.associateBy { it.id })

    suspend fun getReceiverStats(receiver: RtpReceiver): RtcStatsReport =
        RtcStatsReport(transceivers.filter { it.receiver === receiver }.flatMap { statsOf(it) }.associateBy { it.id })

    fun close() {
        if (closed) return
        closed = true
        live.remove(ufrag)
        channels.forEach { it.close() }
        iceConnectionStates.tryEmit(IceConnectionState.Closed)
        signalingStates.tryEmit(SignalingState.Closed)
    }

    private suspend fun settle() {
        val local = localDescription
        val remote = remoteDescription
        signalingStates.emit(
            when {
                local == null && remote == null -> SignalingState.Stable
                remote == null -> SignalingState.HaveLocalOffer
                local == null || local.type == SessionDescriptionType.Offer && remote.type == SessionDescriptionType.Offer ->
                    SignalingState.HaveRemoteOffer
                else -> SignalingState.Stable
            }
        )
        if (local != null && remote != null && local.type != remote.type) {
            if (!connected) {
                connected = true
                // Reached without any connectivity check and never followed by Disconnected or
                // Failed; in WebRTC these states follow the checks and the network.
                iceConnectionStates.emit(IceConnectionState.Checking)
                iceConnectionStates.emit(IceConnectionState.Connected)
            }
            channels.forEach { it.open() }
            // Channels opened here appear on an in-process peer, linked so that each side's sends
            // reach the other's onMessage.
            peer?.let { other ->
                channels.filter { it.remote == null }.forEach { own ->
                    val twin = DataChannel(own.label)
                    own.remote = twin
                    twin.remote = own
                    twin.open()
                    other.channels += twin
                    other.dataChannels.emit(twin)
                }
            }
        }
    }

    private fun nextMid(): String =
        ((transceivers.mapNotNull { it.mid.toIntOrNull() } + listOfNotNull(applicationMid?.toIntOrNull())).maxOrNull()
            ?.plus(1) ?: 0).toString()

    private fun statsOf(t: RtpTransceiver): List<RtcStats> {
        val out = mutableListOf<RtcStats>()
        t.sender.track?.let { track ->
            out += RtcStats("OT${t.mid}", "outbound-rtp", mapOf(
                "kind" to t.kind.name.lowercase(), "mediaType" to t.kind.name.lowercase(), "mid" to t.mid, "ssrc" to t.sender.ssrc,
                "trackIdentifier" to track.id, "packetsSent" to 0L, "bytesSent" to 0L, "active" to track.enabled,
            ))
        }
        t.receiver.track?.let { track ->
            out += RtcStats("IT${t.mid}", "inbound-rtp", mapOf(
                "kind" to t.kind.name.lowercase(), "mediaType" to t.kind.name.lowercase(), "mid" to t.mid, "trackIdentifier" to track.id,
                "packetsReceived" to 0L, "bytesReceived" to 0L, "packetsLost" to 0L, "jitter" to 0.0,
            ))
        }
        return out
    }

    private fun transportStats(): RtcStats {
        val state = if (closed) "closed" else if (connected) "connected" else "new"
        return RtcStats("T01", "transport", mapOf(
            "dtlsState" to state,
            "iceState" to state,
            "bytesSent" to channels.sumOf { it.bytesSent }, "bytesReceived" to 0L,
        ))
    }

    private class Section(
        val mid: String, val kind: MediaStreamTrackKind, val direction: RtpTransceiverDirection,
        val track: MediaStreamTrack?, val streamIds: List<String>, val ssrc: Long, val remote: RemoteSection?,
    )

    private class RemoteSection(
        val mid: String, val kind: MediaStreamTrackKind?, val direction: String,
        val streamId: String?, val trackId: String?, val codecs: Map<Long, String>, val fmtp: Map<Long, String>,
    )

    private fun write(sections: List<Section>, setup: String, applicationMid: String?): String {
        val sb = StringBuilder()
        fun line(s: String) = sb.append(s).append("\r\n")
        val mids = sections.map { it.mid } + listOfNotNull(applicationMid)
        line("v=0")
        line("o=- $sessionId ${version++} IN IP4 0.0.0.0")
        line("s=-")
        line("t=0 0")
        line("a=group:BUNDLE ${mids.joinToString(" ")}")
        line("a=extmap-allow-mixed")
        line("a=msid-semantic: WMS ${sections.filter { it.track != null }.flatMap { it.streamIds }.distinct().joinToString(" ")}".trimEnd())
        for (s in sections) {
            val table = if (s.kind == MediaStreamTrackKind.Audio) AUDIO_CODECS else VIDEO_CODECS
            // An answer keeps the remote payload numbers of the codecs both sides know.
            val codecs = s.remote?.codecs?.filter { (_, name) -> table.any { it.name.equals(name, true) } }
                ?.map { (pt, name) -> table.first { it.name.equals(name, true) }.copy(payload = pt) }
                ?: table
            val kind = s.kind.name.lowercase()
            line("m=$kind 9 UDP/TLS/RTP/SAVPF ${codecs.joinToString(" ") { it.payload.toString() }}")
            line("c=IN IP4 0.0.0.0")
            line("a=rtcp:9 IN IP4 0.0.0.0")
            line("a=ice-ufrag:$ufrag")
            line("a=ice-pwd:$pwd")
            line("a=ice-options:trickle")
            line("a=fingerprint:sha-256 $fingerprint")
            line("a=setup:$setup")
            line("a=mid:${s.mid}")
            (if (s.kind == MediaStreamTrackKind.Audio) AUDIO_EXTENSIONS else VIDEO_EXTENSIONS)
                .forEach { (id, uri) -> line("a=extmap:$id $uri") }
            line("a=${s.direction.sdp}")
            val stream = s.streamIds.firstOrNull() ?: "-"
            s.track?.let { line("a=msid:$stream ${it.id}") }
            line("a=rtcp-mux")
            for (c in codecs) {
                line("a=rtpmap:${c.payload} ${c.name}/${c.rate}${c.channels?.let { "/$it" } ?: ""}")
                c.feedback.forEach { line("a=rtcp-fb:${c.payload} $it") }
                val fmtp = s.remote?.let { it.fmtp[c.payload] ?: "" } ?: c.fmtp
                if (fmtp.isNotEmpty()) line("a=fmtp:${c.payload} $fmtp")
            }
            s.track?.let {
                line("a=ssrc:${s.ssrc} cname:$cname")
                line("a=ssrc:${s.ssrc} msid:$stream ${it.id}")
            }
        }
        if (applicationMid != null) {
            line("m=application 9 UDP/DTLS/SCTP webrtc-datachannel")
            line("c=IN IP4 0.0.0.0")
            line("a=ice-ufrag:$ufrag")
            line("a=ice-pwd:$pwd")
            line("a=fingerprint:sha-256 $fingerprint")
            line("a=setup:$setup")
            line("a=mid:$applicationMid")
            line("a=sctp-port:5000")
            line("a=max-message-size:262144")
        }
        return sb.toString()
    }

    private fun parse(sdp: String): List<RemoteSection> =
        sdp.split("\r\n", "\n").fold(mutableListOf<MutableList<String>>()) { acc, l ->
            if (l.startsWith("m=")) acc += mutableListOf(l) else acc.lastOrNull()?.add(l)
            acc
        }.map { lines ->
            fun attr(name: String) = lines.firstOrNull { it.startsWith("a=$name:") }?.substringAfter(":")
            val msid = (attr("msid") ?: lines.firstOrNull { it.startsWith("a=ssrc:") && " msid:" in it }
                ?.substringAfter(" msid:"))?.split(" ")
            val kind = when (lines[0].removePrefix("m=").substringBefore(" ")) {
                "audio" -> MediaStreamTrackKind.Audio
                "video" -> MediaStreamTrackKind.Video
                else -> null
            }
            RemoteSection(
                attr("mid") ?: "", kind,
                lines.firstOrNull { it.removePrefix("a=") in DIRECTIONS }?.removePrefix("a=") ?: "sendrecv",
                msid?.getOrNull(0), msid?.getOrNull(1),
                lines.filter { it.startsWith("a=rtpmap:") }.associate {
                    it.removePrefix("a=rtpmap:").substringBefore(" ").toLong() to it.substringAfter(" ").substringBefore("/")
                },
                lines.filter { it.startsWith("a=fmtp:") }.associate {
                    it.removePrefix("a=fmtp:").substringBefore(" ").toLong() to it.substringAfter(" ")
                },
            )
        }

    private data class Codec(
        val payload: Long, val name: String, val rate: Int, val channels: Int?, val fmtp: String, val feedback: List<String>,
    )

    private companion object {
        val DIRECTIONS = setOf("sendrecv", "sendonly", "recvonly", "inactive")
        val VIDEO_FEEDBACK = listOf("goog-remb", "transport-cc", "ccm fir", "nack", "nack pli")
        /**
         * Fixed codec tables, whereas the codecs WebRTC offers depend on its build and the device.
         */
        val AUDIO_CODECS = listOf(
            Codec(111, "opus", 48000, 2, "minptime=10;useinbandfec=1", listOf("transport-cc")),
            Codec(9, "G722", 8000, null, "", emptyList()),
            Codec(0, "PCMU", 8000, null, "", emptyList()),
        )
        val VIDEO_CODECS = listOf(
            Codec(96, "VP8", 90000, null, "", VIDEO_FEEDBACK),
            Codec(97, "rtx", 90000, null, "apt=96", emptyList()),
            Codec(102, "H264", 90000, null, "level-asymmetry-allowed=1;packetization-mode=1;profile-level-id=42e01f", VIDEO_FEEDBACK),
        )
        val AUDIO_EXTENSIONS = listOf(
            1 to "urn:ietf:params:rtp-hdrext:ssrc-audio-level",
            2 to "http://www.ietf.org/id/draft-holmer-rmcat-transport-wide-cc-extensions-01",
            4 to "urn:ietf:params:rtp-hdrext:sdes:mid",
        )
        val VIDEO_EXTENSIONS = listOf(
            2 to "http://www.ietf.org/id/draft-holmer-rmcat-transport-wide-cc-extensions-01",
            3 to "http://www.webrtc.org/experiments/rtp-hdrext/abs-send-time",
            4 to "urn:ietf:params:rtp-hdrext:sdes:mid",
            13 to "urn:3gpp:video-orientation",
        )

        val live = java.util.concurrent.ConcurrentHashMap<String, PeerConnection>()

        fun token(length: Int) = UUID.randomUUID().toString().replace("-", "").take(length)
    }
}

private fun RtpTransceiverDirection.sends() =
    this == RtpTransceiverDirection.SendOnly || this == RtpTransceiverDirection.SendRecv

private fun RtpTransceiverDirection.receives() =
    this == RtpTransceiverDirection.RecvOnly || this == RtpTransceiverDirection.SendRecv

val PeerConnection.onTrack: Flow<TrackEvent> get() = trackEvents
val PeerConnection.onIceConnectionStateChange: Flow<IceConnectionState> get() = iceConnectionStates
val PeerConnection.onIceGatheringState: Flow<IceGatheringState> get() = iceGatheringStates
val PeerConnection.onSignalingStateChange: Flow<SignalingState> get() = signalingStates
val PeerConnection.onIceCandidate: Flow<IceCandidate> get() = iceCandidates
val PeerConnection.onRemovedIceCandidates: Flow<List<IceCandidate>> get() = removedCandidates
val PeerConnection.onNegotiationNeeded: Flow<Unit> get() = negotiationNeeded
val PeerConnection.onDataChannel: Flow<DataChannel> get() = dataChannels
