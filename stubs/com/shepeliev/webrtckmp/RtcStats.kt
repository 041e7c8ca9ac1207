// Stand-in for the WebRTC engine's statistics report (com.shepeliev.webrtckmp, not served here):
// entries keyed by id, each with its type ("outbound-rtp", "inbound-rtp", "transport", ...) and
// members.
package com.shepeliev.webrtckmp

class RtcStatsReport(val stats: Map<String, RtcStats>)

class RtcStats(val id: String, val type: String, val members: Map<String, Any?>)
