/*
 * Parses the SDP once in the constructor, and each Section reads its fields from its raw lines.
 * write() copies the session lines and calls each section's lines(), which rebuilds the m-line,
 * extmap and codec lines from the current field values. All other raw lines, including mid, msid
 * and direction, are copied back unchanged.
 */
package com.mireto.realtimekit.internal.media.sdp

/**
 * A parsed SDP: the session lines as given and one [Section] per m-line. The codec, feedback,
 * format-parameter, header-extension and m-line fields of a section can be replaced; write() puts
 * them back in place of the lines they came from and keeps every other line as it was.
 */
class SdpSession(sdp: String) {
    private val sessionLines = mutableListOf<String>()

    val media: List<Section>

    init {
        val sections = mutableListOf<MutableList<String>>()
        // Splits on LF and strips a trailing CR, so CRLF and LF input both parse; empty lines are
        // dropped and not written back.
        for (line in sdp.split("\n").map { it.trimEnd('\r') }.filter { it.isNotEmpty() }) {
            when {
                // Each m= line opens a section; lines before the first m= are session lines.
                line.startsWith("m=") -> sections += mutableListOf(line)
                sections.isEmpty() -> sessionLines += line
                else -> sections.last() += line
            }
        }
        media = sections.map { Section(it) }
    }

    /**
     * Every line, the last included, ends with CRLF: session line v=0 and section m=audio 9
     * RTP/AVP 0 give "v=0\r\nm=audio 9 RTP/AVP 0\r\n".
     */
    fun write(): String = (sessionLines + media.flatMap { it.lines() }).joinToString("") { "$it\r\n" }

    class Section internal constructor(private val raw: List<String>) {
        /**
         * For example, "m=video 9 UDP/TLS/RTP/SAVPF 96 97" gives type video, port 9, protocol
         * UDP/TLS/RTP/SAVPF and payloads "96 97"; a port count such as 9/2 is not kept. The field
         * is null when the line does not match, and then the raw line is written back.
         */
        var mline: SdpMline? = MLINE.find(raw[0])?.destructured?.let { (type, port, protocol, payloads) ->
            SdpMline(type, port.toLong(), protocol, payloads)
        }
        /**
         * Only the first matching line counts; mid, msid and direction are read-only and reach the
         * output as their raw lines.
         */
        val mid: SdpMid? = raw.firstNotNullOfOrNull { MID.find(it) }?.groupValues?.get(1)?.let { SdpMid(it) }
        val msid: String? = raw.firstNotNullOfOrNull { MSID.find(it) }?.groupValues?.get(1)
        val direction: SdpDirection? = raw.firstNotNullOfOrNull { DIRECTION.find(it) }?.groupValues?.get(1)?.let { SdpDirection(it) }
        var ext: MutableList<SdpExt> = raw.mapNotNull { EXTMAP.find(it)?.destructured }
            .map { (value, direction, encryptUri, uri, config) ->
                SdpExt(value.toLong(), direction.toOptionalString(), encryptUri.toOptionalString(), uri, config.toOptionalString())
            }.toMutableList()
        var rtp: MutableList<SdpRtp> = raw.mapNotNull { RTPMAP.find(it)?.destructured }
            .map { (payload, codec, rate, encoding) ->
                SdpRtp(payload.toLong(), codec, rate.toOptionalLong(), encoding.toOptionalString())
            }.toMutableList()
        /**
         * The payload stays text because RTCPFB accepts any token there, such as *.
         */
        var rtcpFb: MutableList<SdpRtcpfb> = raw.mapNotNull { RTCPFB.find(it)?.destructured }
            .map { (payload, type, subtype) -> SdpRtcpfb(payload, type, subtype.toOptionalString()) }
            .toMutableList()
        var fmtp: MutableList<SdpFmtp> = raw.mapNotNull { FMTP.find(it)?.destructured }
            .map { (payload, config) -> SdpFmtp(payload.toLong(), config) }.toMutableList()

        /**
         * Codec lines go where the first of them stood, each payload's rtpmap followed by its
         * rtcp-fb and fmtp lines; lines of payloads no longer in rtp follow them.
         */
        internal fun lines(): List<String> {
            val out = mutableListOf(mline?.let { "m=${it.type} ${it.port} ${it.protocol} ${it.payloads}".trimEnd() } ?: raw[0])
            var extWritten = false
            var codecsWritten = false
            for (line in raw.drop(1)) {
                when {
                    // The whole ext list is written at the first extmap line and later extmap
                    // lines are skipped, so ext is written only if the section had an extmap line.
                    EXTMAP.containsMatchIn(line) -> if (!extWritten) {
                        extWritten = true
                        ext.forEach { e ->
                            out += "a=extmap:${e.value}${e.direction?.let { "/$it" } ?: ""}" +
                                (e.encryptUri?.let { " $it" } ?: "") + " ${e.uri}" + (e.config?.let { " $it" } ?: "")
                        }
                    }
                    // rtpmap, rtcp-fb and fmtp lines share one slot, at the first of them.
                    RTPMAP.containsMatchIn(line) || RTCPFB.containsMatchIn(line) || FMTP.containsMatchIn(line) ->
                        if (!codecsWritten) {
                            codecsWritten = true
                            out += codecLines()
                        }
                    else -> out += line
                }
            }
            // With no codec line in the section, codec lines go at its end.
            if (!codecsWritten) out += codecLines()
            return out
        }

        private fun codecLines(): List<String> {
            val payloads = rtp.map { it.payload }
            val fbLine = { f: SdpRtcpfb -> "a=rtcp-fb:${f.payload} ${f.type}${f.subtype?.let { " $it" } ?: ""}" }
            val fmtpLine = { f: SdpFmtp -> "a=fmtp:${f.payload} ${f.config}" }
            // For example, rtp 111, rtcpFb "111 transport-cc" and "* nack", and fmtp 111 and 96
            // give rtpmap 111, rtcp-fb 111 and fmtp 111, then rtcp-fb * and fmtp 96, since * and
            // 96 match no rtp payload.
            return rtp.flatMap { r ->
                listOf("a=rtpmap:${r.payload} ${r.codec}${r.rate?.let { "/$it" } ?: ""}${r.encoding?.let { "/$it" } ?: ""}") +
                    rtcpFb.filter { it.payload == r.payload.toString() }.map(fbLine) +
                    fmtp.filter { it.payload == r.payload }.map(fmtpLine)
            } + rtcpFb.filter { it.payload.toLongOrNull() !in payloads }.map(fbLine) +
                fmtp.filter { it.payload !in payloads }.map(fmtpLine)
        }
    }

    private companion object {
        val MLINE = Regex("^m=(\\w+) (\\d+)(?:/\\d+)? ([\\w/]+) ?(.*)$")
        val MID = Regex("^a=mid:(\\S+)")
        val DIRECTION = Regex("^a=(sendrecv|sendonly|recvonly|inactive)$")
        val MSID = Regex("^a=msid:(.+)$")
        val EXTMAP = Regex("^a=extmap:(\\d+)(?:/(\\w+))?(?: (urn:ietf:params:rtp-hdrext:encrypt))? (\\S+)(?: (.+))?$")
        val RTPMAP = Regex("^a=rtpmap:(\\d+) ([\\w\\-.]+)(?:/(\\d+))?(?:/(\\S+))?")
        val RTCPFB = Regex("^a=rtcp-fb:(\\S+) (\\S+)(?: (.+))?$")
        val FMTP = Regex("^a=fmtp:(\\d+) (.*)$")
    }
}
