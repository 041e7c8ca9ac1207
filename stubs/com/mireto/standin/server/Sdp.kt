// Stand-in for the meeting server (the maker's backend): the SDP side of its media transports. It keeps,
// per transport, the m-sections as the server sees them and writes answers to the client's offers and
// offers for new consumers (one m-section per track, with mid, direction and msid).
package com.mireto.standin.server

import java.security.MessageDigest
import java.util.UUID

/** One m-section from the server's side: [direction] is the server's, [attrs] the codec lines. */
class Section(val kind: String, val proto: String, val formats: String, val mid: String,
              var direction: String, val msid: String?, val attrs: List<String>)

private val CODEC_LINES = listOf("a=rtpmap:", "a=fmtp:", "a=rtcp-fb:", "a=extmap:", "a=sctp-port:", "a=max-message-size:")

/** The m-sections of [sdp] with their directions turned round, as the answering side holds them. */
fun sectionsOf(sdp: String): List<Section> = sdp.split(Regex("\r?\n(?=m=)")).drop(1).map { block ->
    val lines = block.lines().map { it.trim() }.filter { it.isNotEmpty() }
    val m = lines[0].removePrefix("m=").split(" ")
    fun value(prefix: String) = lines.firstOrNull { it.startsWith(prefix) }?.removePrefix(prefix)
    val dir = listOf("sendrecv", "sendonly", "recvonly", "inactive").firstOrNull { "a=$it" in lines } ?: "sendrecv"
    Section(m[0], m[2], m.drop(3).joinToString(" "), value("a=mid:") ?: "", reverse(dir), value("a=msid:"),
        lines.filter { l -> CODEC_LINES.any { l.startsWith(it) } })
}

private fun reverse(direction: String) = when (direction) {
    "sendonly" -> "recvonly"
    "recvonly" -> "sendonly"
    "sendrecv" -> "recvonly" // the server only forwards what it receives on the same transport
    else -> direction
}

/** A section the server sends on: one consumer of a producer whose codec lines are [like]'s. */
fun consumerSection(kind: String, mid: String, streamId: String, trackId: String, like: Section?): Section =
    Section(kind, like?.proto ?: "UDP/TLS/RTP/SAVPF",
        like?.formats ?: if (kind == "audio") "111" else "96", mid, "sendonly", "$streamId $trackId",
        like?.attrs?.filterNot { it.startsWith("a=extmap:") }
            ?: listOf(if (kind == "audio") "a=rtpmap:111 opus/48000/2" else "a=rtpmap:96 VP8/90000"))

/** A media transport of one peer: its id, whether it carries consumers, its sections and ICE credentials. */
class Transport(val id: String, val consuming: Boolean, var sections: MutableList<Section>) {
    private val ufrag = UUID.randomUUID().toString().take(8)
    private val pwd = UUID.randomUUID().toString().replace("-", "")
    private var version = 1

    /** The session the server holds, as an offer (setup actpass) or an answer (setup active). */
    fun write(offer: Boolean, fingerprint: String): String = buildString {
        fun line(s: String) = append(s).append("\r\n")
        line("v=0")
        line("o=- ${id.hashCode().toLong() and 0xffffffffL} ${version++} IN IP4 127.0.0.1")
        line("s=-")
        line("t=0 0")
        line("a=ice-lite")
        if (sections.isNotEmpty()) line("a=group:BUNDLE " + sections.joinToString(" ") { it.mid })
        line("a=msid-semantic: WMS *")
        for (s in sections) {
            line("m=${s.kind} ${if (s.direction == "inactive" && offer) 0 else 9} ${s.proto} ${s.formats}")
            line("c=IN IP4 0.0.0.0")
            line("a=ice-ufrag:$ufrag")
            line("a=ice-pwd:$pwd")
            line("a=fingerprint:sha-256 $fingerprint")
            line(if (offer) "a=setup:actpass" else "a=setup:active")
            line("a=mid:${s.mid}")
            if (s.kind != "application") {
                line("a=${s.direction}")
                s.msid?.takeIf { s.direction == "sendonly" || s.direction == "sendrecv" }?.let { line("a=msid:$it") }
                line("a=rtcp-mux")
            }
            s.attrs.forEach { line(it) }
        }
    }
}

/** The SHA-256 fingerprint of a DER certificate, as SDP writes it. */
fun fingerprintOf(der: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(der).joinToString(":") { "%02X".format(it) }
