package com.mireto.realtimekit.internal.callstats.tests

import com.mireto.realtimekit.internal.callstats.models.ParsedIceCandidate
import com.shepeliev.webrtckmp.IceCandidate

/**
 * Parses the SDP candidate attribute after "candidate:"; if the prefix is absent, indexOf gives -1
 * and parsing starts at offset 9, and a line with fewer than eight fields throws
 * IndexOutOfBoundsException.
 */
fun parseIceCandidate(iceCandidate: IceCandidate): ParsedIceCandidate {
    val candidate = iceCandidate.candidate
    val candidateStr = "candidate:"
    val pos = candidate.indexOf(candidateStr) + candidateStr.length
    val temp = candidate.substring(pos)
    // Space-separated fields: 2 = protocol, 4 = address, 7 = candidate type
    val split = temp.split(" ")
    return ParsedIceCandidate(
        split[7],
        split[2],
        split[4],
    )
}

/**
 * Candidate filters passed to CallTest; each parses the candidate string on every call.
 */
val noFilter: (IceCandidate) -> Boolean = { _ -> true }
val isHost: (IceCandidate) -> Boolean = { parseIceCandidate(it).type == "host" }
val isReflexive: (IceCandidate) -> Boolean = { parseIceCandidate(it).type == "srflx" }
val isRelay: (IceCandidate) -> Boolean = { parseIceCandidate(it).type == "relay" }
val isNotHostCandidate: (IceCandidate) -> Boolean = { parseIceCandidate(it).type != "host" }
