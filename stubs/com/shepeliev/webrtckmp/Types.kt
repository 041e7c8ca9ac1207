// Stand-in for the WebRTC engine's plain types (com.shepeliev.webrtckmp, not served here):
// configuration, session descriptions, ICE values and the enums the project reads.
package com.shepeliev.webrtckmp

/**
 * Plain configuration, session description, ICE and RTP value types and the enums the project
 * reads; here BundlePolicy, IceTransportPolicy and RtcpMuxPolicy hold one constant each, whereas
 * the library's versions also offer others such as Balanced, Relay and Negotiate.
 */
enum class BundlePolicy { MaxBundle }
enum class IceTransportPolicy { All }
enum class RtcpMuxPolicy { Require }
enum class IceConnectionState { New, Checking, Connected, Completed, Failed, Disconnected, Closed }
enum class IceGatheringState { New, Gathering, Complete }
enum class SignalingState { Stable, HaveLocalOffer, HaveRemoteOffer, Closed }
enum class SessionDescriptionType { Offer, Pranswer, Answer, Rollback }
enum class MediaStreamTrackKind { Audio, Video }
enum class FacingMode { User, Environment }
enum class MediaDeviceKind { VideoInput, AudioInput }

/** Direction as written in SDP: SendOnly is "sendonly". */
enum class RtpTransceiverDirection(internal val sdp: String) {
    SendRecv("sendrecv"), SendOnly("sendonly"), RecvOnly("recvonly"), Inactive("inactive")
}

data class IceServer(val urls: List<String>, val username: String = "", val password: String = "")

data class RtcConfiguration(
    val iceServers: List<IceServer> = emptyList(),
    val iceTransportPolicy: IceTransportPolicy = IceTransportPolicy.All,
    val bundlePolicy: BundlePolicy = BundlePolicy.MaxBundle,
    val rtcpMuxPolicy: RtcpMuxPolicy = RtcpMuxPolicy.Require,
)

data class SessionDescription(val type: SessionDescriptionType, val sdp: String)

data class OfferAnswerOptions(val iceRestart: Boolean = false)

data class IceCandidate(val candidate: String)

data class RtpEncodingParameters(
    val rid: String? = null,
    val active: Boolean = true,
    val bitratePriority: Double = 1.0,
    val networkPriority: Int = 1,
    val maxBitrateBps: Int? = null,
    val minBitrateBps: Int? = null,
    val maxFramerate: Int? = null,
    val numTemporalLayers: Int? = null,
    val scaleResolutionDownBy: Double? = null,
    val ssrc: Long? = null,
)

fun defaultRtpEncoding(): RtpEncodingParameters = RtpEncodingParameters()

class RtpParameters(val encodings: List<RtpEncodingParameters>)

class RtpCodecParameters

data class CommonRtpTransceiverInit(
    val direction: RtpTransceiverDirection = RtpTransceiverDirection.SendRecv,
    val streams: List<MediaStream> = emptyList(),
    val sendEncodings: List<RtpEncodingParameters> = emptyList(),
)
