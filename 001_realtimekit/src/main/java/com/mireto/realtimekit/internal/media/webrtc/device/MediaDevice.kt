/*
 * Works out the local RTP capabilities and creates send and receive transports. For capabilities,
 * it opens a throwaway PeerConnection, adds one audio and one video transceiver in the requested
 * direction, and creates an offer. It then parses that SDP into codecs keyed by payload type plus
 * header extensions, and closes the connection. For transports, it gives each one a fresh random
 * id and passes along the handler factory, scope and logger fixed at construction. The constructor
 * calls the factory once only to read the handler name and keeps no handler.
 */
package com.mireto.realtimekit.internal.media.webrtc.device

import com.mireto.realtimekit.internal.media.HandlerInterface
import com.mireto.realtimekit.internal.media.logger.IMediaClientLogger
import com.mireto.realtimekit.internal.media.sdp.SdpSession
import com.mireto.realtimekit.internal.media.utils.LocalRtpCodecParameters
import com.mireto.realtimekit.internal.media.utils.RTCRtpMediaType
import com.mireto.realtimekit.internal.media.utils.RtcpFeedback
import com.mireto.realtimekit.internal.media.utils.RtpCapabilities
import com.mireto.realtimekit.internal.media.utils.RtpHeaderExtension
import com.mireto.realtimekit.internal.media.webrtc.MediaNodeType
import com.mireto.realtimekit.internal.media.webrtc.transport.InternalTransportOptions
import com.mireto.realtimekit.internal.media.webrtc.transport.Transport
import com.mireto.realtimekit.internal.media.webrtc.transport.TransportOptions
import com.shepeliev.webrtckmp.BundlePolicy
import com.shepeliev.webrtckmp.CommonRtpTransceiverInit
import com.shepeliev.webrtckmp.IceTransportPolicy
import com.shepeliev.webrtckmp.MediaStreamTrackKind
import com.shepeliev.webrtckmp.OfferAnswerOptions
import com.shepeliev.webrtckmp.PeerConnection
import com.shepeliev.webrtckmp.RtcConfiguration
import com.shepeliev.webrtckmp.RtcpMuxPolicy
import com.shepeliev.webrtckmp.RtpTransceiverDirection
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonPrimitive
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

/**
 * Media device that queries local RTP capabilities and creates transports.
 */
class MediaDevice internal constructor(
    private val sfu: MediaNodeType,
    options: DeviceOptions,
    private val coroutineScope: CoroutineScope,
    private val logger: IMediaClientLogger
) {
    /**
     * Handler factory for creating WebRTC handlers
     */
    private val handlerFactory: () -> HandlerInterface

    /**
     * Handler name (e.g., "UnifiedPlan")
     * Set when handler is created
     */
    private var _handlerName: String

    /**
     * Initialize MediaDevice with the handler factory and resolve the handler name
     */
    init {
        // Use handler factory from options (required)
        handlerFactory = options.factory

        // Create a temporary handler to read its name
        val tempHandler = handlerFactory()

        // Store handler name from temporary handler
        _handlerName = tempHandler.name
    }

    /**
     * Get the handler name being used
     */
    internal val handlerName: String
        get() = _handlerName

    /**
     * Create a temporary PeerConnection and extract RTP capabilities.
     */
    private suspend fun getRtpCapabilities(direction: Direction): RtpCapabilities {
        // No ICE servers are configured because this connection only produces an offer and is
        // closed without being negotiated.
        val peerConnection = PeerConnection(
            RtcConfiguration(
                bundlePolicy = BundlePolicy.MaxBundle,
                iceTransportPolicy = IceTransportPolicy.All,
                rtcpMuxPolicy = RtcpMuxPolicy.Require
            )
        )

        // The finally block closes the temporary connection whether creating the offer or parsing
        // it succeeds or throws.
        try {
            // Add audio and video transceivers in the requested direction
            peerConnection.addTransceiver(
                null,
                MediaStreamTrackKind.Audio,
                CommonRtpTransceiverInit(
                    if (direction == Direction.RECV) {
                        // Receive capabilities come from recvonly m-sections, so the offer lists
                        // what this side can decode.
                        RtpTransceiverDirection.RecvOnly
                    } else {
                        RtpTransceiverDirection.SendOnly
                    },
                    emptyList(),
                    emptyList()
                )
            )

            // The video transceiver gives the offer a video m-section, because extraction reads
            // only the first audio and the first video section it finds.
            peerConnection.addTransceiver(
                null,
                MediaStreamTrackKind.Video,
                CommonRtpTransceiverInit(
                    if (direction == Direction.RECV) {
                        RtpTransceiverDirection.RecvOnly
                    } else {
                        RtpTransceiverDirection.SendOnly
                    },
                    emptyList(),
                    emptyList()
                )
            )

            // Get SDP offer to extract RTP capabilities
            val offer = peerConnection.createOffer(
                OfferAnswerOptions()
            )

            // SdpSession parses the raw offer text into m-sections whose rtp, fmtp, rtcp-fb and
            // extmap lines are read below.
            val sdpObject = SdpSession(offer.sdp)

            // Extract RTP capabilities from SDP
            return extractRtpCapabilities(sdpObject)

        } finally {
            // Close failures are swallowed so they cannot replace the returned capabilities or the
            // exception already in flight.
            try {
                peerConnection.close()
            } catch (e: Exception) {
                // Ignore errors
            }
        }
    }

    /**
     * Get send RTP capabilities (for sending media to SFU).
     */
    internal suspend fun getSendRtpCapabilities(): RtpCapabilities = getRtpCapabilities(Direction.SEND)

    /**
     * Get receive RTP capabilities (for receiving media from SFU).
     */
    internal suspend fun getRecvRtpCapabilities(): RtpCapabilities = getRtpCapabilities(Direction.RECV)

    /**
     * Create a Transport for sending media to the SFU.
     */
    internal fun createSendTransport(options: TransportOptions): Transport = createTransport(options, RtpTransceiverDirection.SendOnly)

    /**
     * Create a Transport for receiving media from the SFU.
     */
    internal fun createRecvTransport(options: TransportOptions): Transport = createTransport(options, RtpTransceiverDirection.RecvOnly)

    /**
     * Internal method to create a transport with specified direction.
     */
    @OptIn(ExperimentalUuidApi::class)
    private fun createTransport(
        options: TransportOptions,
        direction: RtpTransceiverDirection
    ): Transport {
        // The direction name is the enum constant, for example SendOnly or RecvOnly.
        logger.traceLog("RtkMediaClient: Creating ${direction.name} transport with options: $options")

        // Generate UUID for transport ID at creation time (immediately unique)
        val transportId = Uuid.random().toString()

        // A null iceServers list makes requireNotNull throw IllegalArgumentException. The factory
        // itself is passed rather than a handler instance, so the transport creates its own
        // handler.
        val transportOptions =
            InternalTransportOptions(
                id = transportId,
                direction = direction,
                handlerFactory = handlerFactory,
                iceServers = requireNotNull(options.iceServers) { "TransportOptions.iceServers must not be null — provide at least an empty list" },
                iceTransportPolicy = options.iceTransportPolicy,
                additionalSettings = options.additionalSettings,
                proprietaryConstraints = options.proprietaryConstraints,
                appData = options.appData
            )

        // Every transport shares this device's coroutine scope and logger.
        return Transport(transportOptions, coroutineScope, logger)
    }

    /**
     * Extracts codecs and header extensions from a parsed SDP offer
     */
    private fun extractRtpCapabilities(sdpSession: SdpSession): RtpCapabilities {
        // Codecs are keyed by payload type because fmtp and rtcp-fb lines refer to codecs only by
        // payload number. A repeated payload type overwrites the earlier entry.
        val codecs = mutableMapOf<Int, LocalRtpCodecParameters>()
        val headerExtensions = mutableListOf<RtpHeaderExtension>()
        // These flags limit extraction to the first audio and first video m-section. Any later
        // section of the same kind is skipped.
        var gotAudio = false
        var gotVideo = false

        for (m in sdpSession.media) {
            // A section without an m-line type makes requireNotNull throw
            // IllegalArgumentException.
            val kind = requireNotNull(m.mline?.type)

            // Only the comparison is lowercased; the original kind is used for the mime type and
            // the media type lookup. For example, kind audio with codec opus gives mimeType
            // audio/opus. The first call throws NoSuchElementException if no RTCRtpMediaType value
            // equals kind.
            when (kind.lowercase()) {
                "audio" -> {
                    if (gotAudio) continue
                    gotAudio = true
                }
                "video" -> {
                    if (gotVideo) continue
                    gotVideo = true
                }
                else -> continue
            }

            // Extract codecs
            requireNotNull(m.rtp).forEach { rtp ->
                val codec =
                    LocalRtpCodecParameters(
                        kind = RTCRtpMediaType.entries.first { it.value == kind },
                        mimeType = "$kind/${rtp.codec}",
                        preferredPayloadType = rtp.payload.toInt(),
                        clockRate = rtp.rate?.toInt(),
                        numChannels = rtp.encoding?.toInt(),
                        parameters = mutableMapOf(),
                        rtcpFeedback = mutableListOf()
                    )
                // The codec map entry is created here with empty parameters and feedback; the fmtp
                // and rtcp-fb passes below fill them in place.
                codecs[requireNotNull(codec.preferredPayloadType)] = codec
            }

            // Extract fmtp
            m.fmtp.forEach { fmtp ->
                val parameters =
                    fmtp.config
                        .parseParams()
                        .toMutableMap()
                // An fmtp line for a payload type with no codec is ignored. For a known codec, its
                // parameters are replaced outright, so the last fmtp line for that payload wins.
                codecs[fmtp.payload.toInt()]
                    ?.let { codec ->
                        if (parameters["profile-level-id"] != null) {
                            // parseParams turns all-digit values into numbers. This rewraps
                            // profile-level-id as a string primitive, so a parsed number 123456
                            // becomes the string "123456".
                            parameters["profile-level-id"] =
                                JsonPrimitive(
                                    parameters.getValue("profile-level-id")
                                        .content
                                )
                        }
                        // The map is cleared and refilled rather than reassigned, because
                        // codec.parameters is modified in place.
                        codec.parameters.clear()
                        codec.parameters.putAll(parameters)
                    }
            }

            // Extract rtcpFb
            m.rtcpFb.forEach { fb ->
                codecs[fb.payload.toInt()]
                    ?.rtcpFeedback
                    ?.add(
                        RtcpFeedback(
                            type = fb.type,
                            parameter = fb.subtype
                        )
                    )
            }

            // Extract header extensions
            m.ext.forEach { ext ->
                if (ext.encryptUri.isNullOrEmpty()) {
                    // Only extensions with no encrypt URI are added, and each one is tagged with
                    // the section's kind.
                    headerExtensions.add(
                        RtpHeaderExtension(
                            kind = RTCRtpMediaType.entries.first { it.value == kind },
                            uri = ext.uri,
                            preferredId = ext.value.toInt()
                        )
                    )
                }
            }
        }

        // mutableMapOf keeps insertion order, so codecs appear in the order their rtp lines were
        // read, one per payload type.
        return RtpCapabilities(
            codecs = codecs.values.toMutableList(),
            headerExtensions = headerExtensions
        )
    }

    /**
     * Parse SDP params string into a map
     */
    private fun String.parseParams(): Map<String, JsonPrimitive> {
        val params = mutableMapOf<String, JsonPrimitive>()
        // Parameters are separated by semicolons, for example "minptime=10;useinbandfec=1".
        val pairs = split(";")
        for (pair in pairs) {
            // Only the first '=' splits key from value, so a value may itself contain '='.
            val idx = pair.indexOf("=")
            val key: String
            val value: String?
            if (idx == -1) {
                // A bare token is kept untrimmed as the key, with no value.
                key = pair
                value = null
            } else {
                key = pair.substring(0, idx).trim()
                value = pair.substring(idx + 1).trim()
            }
            // A value that parses as an Int is stored as a numeric primitive, so minptime=10 maps
            // to the number 10. Any other value is stored as a string, and a missing value becomes
            // JsonNull through JsonPrimitive(null).
            value?.toIntOrNull()?.let {
                params[key] = JsonPrimitive(it)
            } ?: params.put(key, JsonPrimitive(value))
        }
        // A repeated key keeps the value from its last occurrence.
        return params
    }
}
