/*
 * Drives one WebRTC peer connection to an SFU for a single direction, chosen by the direction
 * passed to init. init builds the PeerConnection from the run options and lets additionalSettings
 * override them, then collects its event flows on the handler's scope and re-emits them through
 * observer. connect, restartIce, send and stopSending each create an offer, apply it as the local
 * description and return it with a callback that applies the remote answer; the caller must
 * deliver that offer and later invoke the callback. Sender operations look up transceivers in
 * mapMidTransceiver by localId and require SendOnly, while receiver operations use mapMidReceiver
 * and require RecvOnly.
 */
package com.mireto.realtimekit.internal.media

import com.mireto.realtimekit.internal.media.logger.IMediaClientLogger
import com.mireto.realtimekit.internal.media.sdp.SdpFmtp
import com.mireto.realtimekit.internal.media.sdp.SdpMid
import com.mireto.realtimekit.internal.media.sdp.SdpSession
import com.mireto.realtimekit.internal.media.webrtc.MediaNodeType
import com.mireto.realtimekit.internal.media.webrtc.SfuConnectionState
import com.mireto.realtimekit.internal.media.webrtc.UnifiedPlanEmitData
import com.mireto.realtimekit.internal.media.webrtc.UnifiedPlanEvents
import com.mireto.realtimekit.utils.Trace
import com.shepeliev.webrtckmp.BundlePolicy
import com.shepeliev.webrtckmp.CommonRtpTransceiverInit
import com.shepeliev.webrtckmp.IceConnectionState
import com.shepeliev.webrtckmp.IceGatheringState
import com.shepeliev.webrtckmp.IceServer
import com.shepeliev.webrtckmp.IceTransportPolicy
import com.shepeliev.webrtckmp.MediaStreamTrack
import com.shepeliev.webrtckmp.MediaStreamTrackKind
import com.shepeliev.webrtckmp.OfferAnswerOptions
import com.shepeliev.webrtckmp.PeerConnection
import com.shepeliev.webrtckmp.RtcConfiguration
import com.shepeliev.webrtckmp.RtcStatsReport
import com.shepeliev.webrtckmp.RtcpMuxPolicy
import com.shepeliev.webrtckmp.RtpTransceiverDirection
import com.shepeliev.webrtckmp.SessionDescription
import com.shepeliev.webrtckmp.onDataChannel
import com.shepeliev.webrtckmp.onIceCandidate
import com.shepeliev.webrtckmp.onIceConnectionStateChange
import com.shepeliev.webrtckmp.onIceGatheringState
import com.shepeliev.webrtckmp.onNegotiationNeeded
import com.shepeliev.webrtckmp.onTrack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

internal class UnifiedPlan(
  private val coroutineScope: CoroutineScope,
  internal val logger: IMediaClientLogger
) : HandlerInterface() {

  companion object {
    /**
     * Each invocation of the returned lambda builds a fresh handler with its own CoroutineScope on
     * Dispatchers.Main. Closing one handler therefore cancels only that handler's listeners.
     */
    internal fun createFactory(logger: IMediaClientLogger, sfu: MediaNodeType): () -> HandlerInterface {
      return { UnifiedPlan(CoroutineScope(Dispatchers.Main), logger) }
    }
  }

  /**
   * Assigned first in init and read by both direction checks. Calling a sender or receiver method
   * before init throws UninitializedPropertyAccessException instead of the direction error.
   */
  private lateinit var _direction: RtpTransceiverDirection
  override val name: String
    get() = "UnifiedPlan"

  /**
   * Assigned only in init. close guards with isInitialized, but every other method assumes init
   * has already run.
   */
  internal lateinit var _pc: PeerConnection
  /**
   * Kept after init so updateIceServers can rebuild a configuration with the same policies.
   */
  private lateinit var configuration: RtcConfiguration

  /**
   * Created with no replay and no extra buffer. With no subscriber, events are dropped. With
   * subscribers, each emit in the listeners suspends until every subscriber has taken the value.
   */
  internal val observer = MutableSharedFlow<UnifiedPlanEmitData>()

  override val pc: PeerConnection
    get() = _pc

  /**
   * Failures from pc.close() are only logged, so the scope is still cancelled. After the cancel,
   * every collector launched in init stops and the scope cannot launch again, which makes the
   * handler single-use.
   */
  override fun close() {
    logger.traceLog("RtkMediaClient: MediaUnifiedPlan: close()")
    if (::_pc.isInitialized) {
      try {
        _pc.close()
      } catch (e: Exception) {
        logger.traceLog("RtkMediaClient: MediaUnifiedPlan: pc.close() $e")
      }
    }
    coroutineScope.cancel()
  }

  override suspend fun init(options: HandlerRunOptions) {
    logger.traceLog("RtkMediaClient: MediaUnifiedPlan: init()")

    _direction = options.direction

    // The trace section covers only building the configuration and the PeerConnection. The finally
    // block ends it even when construction throws; in that case _pc stays uninitialized and the
    // exception propagates.
    Trace.beginSection("UnifiedPlan.PeerConnection.new")
    try {
      // Precedence is additionalSettings first, then options, then the default. At runtime the
      // cast checks only that the value is a List, not the element type. If additionalSettings
      // holds something that is not a List, options.iceServers is used instead.
      val iceServers =
        options.additionalSettings?.get("iceServers") as? List<IceServer> ?: options.iceServers ?: emptyList()
      val iceTransportPolicy =
        options.additionalSettings?.get("iceTransportPolicy") as? IceTransportPolicy
          ?: options.iceTransportPolicy ?: IceTransportPolicy.All
      // Bundle and RTCP-mux policies come only from additionalSettings; otherwise they fall back
      // to MaxBundle and Require.
      val bundlePolicy = options.additionalSettings?.get("bundlePolicy") as? BundlePolicy
        ?: BundlePolicy.MaxBundle
      val rtcpMuxPolicy = options.additionalSettings?.get("rtcpMuxPolicy") as? RtcpMuxPolicy
        ?: RtcpMuxPolicy.Require

      configuration = RtcConfiguration(
        iceServers = iceServers,
        iceTransportPolicy = iceTransportPolicy,
        bundlePolicy = bundlePolicy,
        rtcpMuxPolicy = rtcpMuxPolicy
      )
      _pc = PeerConnection(configuration)
    } finally {
      Trace.endSection()
    }

    // Track events are collected on the scope given to this handler; createFactory gives each
    // handler its own Main-dispatcher scope, which close() cancels.
    _pc.onTrack
      .onEach(UnifiedPlanInitClosure2(this, options))
      .launchIn(coroutineScope)

    // The state, candidate, negotiation, gathering and data-channel listeners are registered after
    // the onTrack collector, on the same scope.
    addEventListeners()
  }

  override suspend fun connect(): GenericHandlerResult {
    // Adds a track-less, send-only video transceiver before the first offer, so that offer always
    // contains a video section.
    _pc.addTransceiver(
      null,
      MediaStreamTrackKind.Video,
      CommonRtpTransceiverInit(
        direction = RtpTransceiverDirection.SendOnly,
        streams = emptyList(),
        sendEncodings = emptyList()
      )
    )

    Trace.beginSection("UnifiedPlan.pc.createOffer")
    val offer = try {
      _pc.createOffer(OfferAnswerOptions())
    } finally {
      Trace.endSection()
    }
    Trace.beginSection("UnifiedPlan.pc.setLocalDescription")
    try {
      _pc.setLocalDescription(offer)
    } finally {
      Trace.endSection()
    }

    // Until the caller invokes callback with the SFU's answer, the offer stays applied locally
    // with no remote description.
    return GenericHandlerResult(
      offerSdp = offer,
      callback = { answer ->
        Trace.beginSection("UnifiedPlan.pc.setRemoteDescription")
        try {
          _pc.setRemoteDescription(answer)
        } finally {
          Trace.endSection()
        }
      }
    )
  }

  /**
   * Needs init to have run, because it reads configuration. The stored configuration is not
   * reassigned, so later calls still copy the policies chosen in init.
   */
  override suspend fun updateIceServers(iceServers: List<IceServer>) {
    logger.traceLog("RtkMediaClient: MediaUnifiedPlan: updateIceServers()")
    // Only iceServers changes here; the policies stay the ones chosen in init.
    _pc.setConfiguration(
      RtcConfiguration(
        iceServers = iceServers,
        iceTransportPolicy = configuration.iceTransportPolicy,
        bundlePolicy = configuration.bundlePolicy,
        rtcpMuxPolicy = configuration.rtcpMuxPolicy
      )
    )
  }

  /**
   * The iceRestart flag makes the new offer carry fresh ICE credentials. Unlike connect, this path
   * has no trace sections.
   */
  override suspend fun restartIce(): GenericHandlerResult {
    logger.traceLog("RtkMediaClient: MediaUnifiedPlan: restartIce()")

    // As in connect, the offer is applied as the local description before the answer closure sets
    // the remote description.
    val offer = _pc.createOffer(OfferAnswerOptions(iceRestart = true))
    _pc.setLocalDescription(offer)
    val answer: suspend (SessionDescription) -> Unit = { answer ->
      _pc.setRemoteDescription(answer)
    }
    return GenericHandlerResult(
      offerSdp = offer,
      callback = answer
    )
  }

  override suspend fun getTransportStats(): RtcStatsReport {
    return _pc.getStats()
  }

  override suspend fun send(options: HandlerSendOptions): HandlerSendResult {
    logger.traceLog("RtkMediaClient: MediaUnifiedPlan: Send for ${options.track.kind}")
    assertSendDirection()
    // The track is attached directly with its own kind and stream. A null transceiver becomes an
    // IllegalStateException, so every later step can rely on trans.
    val trans = _pc.addTransceiver(
      options.track,
      options.track.kind,
      CommonRtpTransceiverInit(
        direction = RtpTransceiverDirection.SendOnly,
        streams = listOf(options.stream),
        sendEncodings = options.encodings ?: emptyList()
      )
    )
      ?: throw IllegalStateException("addTransceiver returned null — PeerConnection may have been closed")

    // The unedited offer is what the peer connection applies locally. The codec edits below change
    // only the SDP returned to the caller.
    val offer = _pc.createOffer(OfferAnswerOptions())
    _pc.setLocalDescription(offer)

    var offerWithUsedTx: SessionDescription? = null
    // Triggered when any codec option is named opus. The replace matches only that exact
    // substring; if it is absent, the fmtp line stays as it was, but the rtcp-fb line is still
    // appended at the very end of the SDP text.
    val opusCodecOptions = options.codecOptions?.find { it.name == "opus" }
    if (opusCodecOptions != null) {
      val newSdp = offer.sdp.replace(
        "minptime=10;useinbandfec=1", "minptime=10;useinbandfec=1;usedtx=1"
      ) + "a=rtcp-fb:111 nack\r\n"
      offerWithUsedTx = SessionDescription(offer.type, newSdp)
    }

    // Parses the opus-edited SDP when it exists, otherwise the original offer.
    var sdpObject = SdpSession(offerWithUsedTx?.sdp ?: offer.sdp)

    for (media in sdpObject.media) {
      // Only the section whose m-line type equals the lowercased track kind and whose mid equals
      // the new transceiver's mid is rewritten. Every other section is serialized as parsed.
      if (media.mline?.type == options.track.kind.toString().lowercase() &&
        media.mid == SdpMid(trans.mid)
      ) {
        // Keep only the payloads whose codec was requested in the codec options
        val filteredRtps = media.rtp.filter { rtp ->
          options.codecOptions?.map { it.name }?.contains(rtp.codec) == true
        }
        // Each pass overwrites media.rtp, rtcpFb, fmtp and the m-line formats, so when several
        // payloads match the requested codecs, only the last one in filteredRtps survives. Each
        // pass picks its payload's lines from the section as parsed, so that one keeps its own.
        // If none match, the section is left unchanged.
        val parsedRtcpFb = media.rtcpFb
        val parsedFmtp = media.fmtp
        for (rtp in filteredRtps) {
          // rtcp-fb entries are matched on the payload as a string, while fmtp entries below are
          // compared to the numeric payload.
          val filteredRtcpFb = parsedRtcpFb.filter { rtcpFb ->
            rtcpFb.payload == rtp.payload.toString()
          }

          val filteredFmtp = parsedFmtp.filter { fmtp ->
            fmtp.payload == rtp.payload
          }.toMutableList()
          // Parameters from every codec option are added to this payload, not only those of the
          // codec that matched. For example, if the opus option carries "stereo=1" and the payload
          // already has "minptime=10;useinbandfec=1", a second fmtp with config "stereo=1" is
          // added; a config already present is not duplicated.
          val codecParams = options.codecOptions?.flatMap { it.parameters ?: emptyList() }
          for (param in codecParams ?: emptyList()) {
            if (filteredFmtp.none { it.config == param }) {
              filteredFmtp.add(SdpFmtp(payload = rtp.payload, config = param))
            }
          }
          // From here on the section describes only this one payload.
          media.rtp = listOf(rtp).toMutableList()
          media.rtcpFb = filteredRtcpFb.toMutableList()

          // The fmtp list is replaced by what addStartBitrateFmtp returns, built from the section
          // type, the payload, the merged fmtp entries and the maxBitrateBps of every requested
          // encoding.
          media.fmtp = addStartBitrateFmtp(
            media.mline?.type,
            rtp.payload,
            filteredFmtp,
            options.encodings?.map { it.maxBitrateBps } ?: emptyList()
          ).toMutableList()

          // The outer check already matched a non-null m-line type, so this requireNotNull only
          // gives a non-null value for copy. The m-line's format list is narrowed to this single
          // payload.
          media.mline = requireNotNull(media.mline) { "SDP media section has no m-line" }
            .copy(payloads = rtp.payload.toString())
        }
      }
    }

    // This edited SDP is returned to the caller but is never applied to the peer connection here.
    val localOfferWithBwLimit = SessionDescription(offer.type, sdpObject.write())

    // The answer callback is built around this handler and the new transceiver, and the result
    // carries the transceiver's mid.
    val answer = UnifiedPlanSendSetAnswerClosure(this, trans)
    return HandlerSendResult(
      mid = trans.mid,
      offerSdp = localOfferWithBwLimit,
      callback = answer
    )
  }

  /**
   * A missing localId is logged and ignored, unlike stopSending, which throws. The map entry is
   * removed before the sender is detached, and no offer is produced.
   */
  override suspend fun deactivateSender(localId: String) {
    assertSendDirection()
    logger.traceLog("RtkMediaClient: MediaUnifiedPlan: deactivateSender for localId: $localId")

    val transceiver = mapMidTransceiver.remove(localId)
    if (transceiver == null) {
      logger.traceLog("RtkMediaClient: MediaUnifiedPlan: deactivateSender no transceiver for $localId")
      return
    }
    transceiver.sender.replaceTrack(null)
    _pc.removeTrack(transceiver.sender)
    transceiver.direction = RtpTransceiverDirection.Inactive
  }

  /**
   * The transceiver stays in mapMidTransceiver until the answer callback runs, so replaceTrack and
   * the stats lookups keep finding it while renegotiation is pending.
   */
  override suspend fun stopSending(localId: String): GenericHandlerResult {
    assertSendDirection()
    logger.traceLog("RtkMediaClient: MediaUnifiedPlan: stopSending for localId: $localId")

    val transceiver =
      mapMidTransceiver[localId] ?: throw Exception("Associated RtpTransceiver not found")
    transceiver.sender.replaceTrack(null)
    _pc.removeTrack(transceiver.sender)
    transceiver.direction = RtpTransceiverDirection.Inactive

    val offer = _pc.createOffer(OfferAnswerOptions())
    _pc.setLocalDescription(offer)

    return GenericHandlerResult(
      offerSdp = offer,
      callback = { answer ->
        _pc.setRemoteDescription(answer)
        mapMidTransceiver.remove(localId)
      }
    )
  }

  override suspend fun replaceTrack(
    localId: String,
    track: MediaStreamTrack?
  ) {
    assertSendDirection()
    // A null track changes nothing on the sender; it only produces a log line.
    if (track != null) {
      logger.traceLog("RtkMediaClient: MediaUnifiedPlan: replaceTrack() with localId=$localId, trackId=${track.id}")
      val transceiver =
        mapMidTransceiver[localId] ?: throw Exception("Associated RtpTransceiver not found")
      return transceiver.sender.replaceTrack(track)
    }
    logger.traceLog("RtkMediaClient: MediaUnifiedPlan: replaceTrack() localId=$localId with no track")
  }

  override suspend fun setMaxSpatialLayer(localId: String, spatialLayer: Long) {
    assertSendDirection()
    logger.traceLog("RtkMediaClient: MediaUnifiedPlan: setMaxSpatialLayer() with localId=$localId spatialLayer=$spatialLayer")

    val transceiver =
      mapMidTransceiver[localId] ?: throw Exception("Associated RtpTransceiver not found")

    // The encodings are only logged; their active flags are written back unchanged.
    val params = transceiver.sender.parameters
    params.encodings.forEachIndexed { i, encoding ->
      logger.traceWarning("RtkMediaClient: MediaUnifiedPlan: setMaxSpatialLayer(): encoding[$i] active=${encoding.active} (not updated — pending verification of RtpEncodingParameters.active mutability)")
    }
    transceiver.sender.parameters = params
  }

  override suspend fun setRtpEncodingParameters(localId: String, params: Any) {
    assertSendDirection()
    logger.traceLog("RtkMediaClient: MediaUnifiedPlan: setRtpEncodingParameters() with localId=$localId params=$params")

    val transceiver =
      mapMidTransceiver[localId] ?: throw Exception("Associated RtpTransceiver not found")
    // `params` is not applied; the sender's current parameters are written back unchanged.
    val currentParams = transceiver.sender.parameters
    transceiver.sender.parameters = currentParams
  }

  /**
   * Throws when localId has no transceiver, including after deactivateSender or a completed
   * stopSending has removed it.
   */
  override suspend fun getSenderStats(localId: String): RtcStatsReport {
    assertSendDirection()
    val transceiver =
      mapMidTransceiver[localId] ?: throw Exception("Associated RtpTransceiver not found")

    return _pc.getSenderStats(transceiver.sender)
  }

  override suspend fun stopReceiving(localId: String): GenericHandlerResult {
    assertRecvDirection()
    logger.traceLog("RtkMediaClient: MediaUnifiedPlan: stopReceiving() with localId=$localId")

    throw Exception("Method not implemented")
  }

  override suspend fun pauseReceiving(localId: String): GenericHandlerResult {
    assertRecvDirection()
    logger.traceLog("RtkMediaClient: MediaUnifiedPlan: pauseReceiving() with localId=$localId")

    throw Exception("Method not implemented")
  }

  override suspend fun resumeReceiving(localId: String): GenericHandlerResult {
    assertRecvDirection()
    logger.traceLog("RtkMediaClient: UnifiedPlan: resumeReceiving() with localId=$localId")

    throw Exception("Method not implemented")
  }

  /**
   * The receiver is looked up in mapMidReceiver, a separate map from the sender-side transceiver
   * map.
   */
  override suspend fun getReceiverStats(localId: String): RtcStatsReport {
    assertRecvDirection()
    val receiver = mapMidReceiver[localId] ?: throw Exception("Associated RtpReceiver not found")

    return _pc.getReceiverStats(receiver)
  }

  /* Private functions */

  private fun assertSendDirection() {
    // This is an exact equality check, so a handler initialized with any other direction, such as
    // SendRecv, fails both this check and the receive check.
    if (_direction != RtpTransceiverDirection.SendOnly) {
      throw Exception("Method can just be called for handlers with send direction")
    }
  }

  private fun assertRecvDirection() {
    if (_direction != RtpTransceiverDirection.RecvOnly) {
      throw Exception("Method can just be called for handlers with recv direction")
    }
  }

  /**
   * Each flow below is collected in its own coroutine on coroutineScope, so all of them end when
   * close cancels the scope.
   */
  private fun addEventListeners() {
    _pc.onIceConnectionStateChange
      .onEach { state ->
        logger.traceLog("RtkMediaClient: MediaUnifiedPlan: IceConnectionStateChange: ${state.name}")
        // The ICE state is mapped to an SFU state as follows. Checking becomes Connecting, both
        // Connected and Completed become Connected, and Failed, Disconnected and Closed map one to
        // one. Any other state, such as New, is only logged.
        when (state) {
          IceConnectionState.Checking -> {
            observer.emit(
              UnifiedPlanEmitData(
                UnifiedPlanEvents.ConnectionStateChange(
                  SfuConnectionState.Connecting
                )
              )
            )
          }

          IceConnectionState.Connected -> {
            observer.emit(
              UnifiedPlanEmitData(
                UnifiedPlanEvents.ConnectionStateChange(
                  SfuConnectionState.Connected
                )
              )
            )
          }

          IceConnectionState.Completed -> {
            observer.emit(
              UnifiedPlanEmitData(
                UnifiedPlanEvents.ConnectionStateChange(
                  SfuConnectionState.Connected
                )
              )
            )
          }

          IceConnectionState.Failed -> {
            observer.emit(
              UnifiedPlanEmitData(
                UnifiedPlanEvents.ConnectionStateChange(
                  SfuConnectionState.Failed
                )
              )
            )
          }

          IceConnectionState.Disconnected -> {
            observer.emit(
              UnifiedPlanEmitData(
                UnifiedPlanEvents.ConnectionStateChange(
                  SfuConnectionState.Disconnected
                )
              )
            )
          }

          IceConnectionState.Closed -> {
            observer.emit(
              UnifiedPlanEmitData(
                UnifiedPlanEvents.ConnectionStateChange(
                  SfuConnectionState.Closed
                )
              )
            )
          }

          else -> {
            logger.traceLog("Unknown IceConnectionState")
          }
        }
      }.launchIn(coroutineScope)

    // Each candidate is forwarded as soon as it is gathered. Because emit can suspend, a slow
    // subscriber holds back only this flow's collector.
    _pc.onIceCandidate
      .onEach { candidate ->
        logger.traceLog("RtkMediaClient: MediaUnifiedPlan: IceCandidate: " + candidate.candidate)
        observer.emit(UnifiedPlanEmitData(UnifiedPlanEvents.IceCandidate(candidate)))
      }.launchIn(coroutineScope)

    // The handler itself does not renegotiate. It only signals the need, and the subscriber
    // decides how to respond.
    _pc.onNegotiationNeeded
      .onEach {
        logger.traceLog("RtkMediaClient: MediaUnifiedPlan: NegotiationNeeded")
        observer.emit(UnifiedPlanEmitData(UnifiedPlanEvents.NegotiationNeeded))
      }.launchIn(coroutineScope)

    _pc.onIceGatheringState
      .onEach { state ->
        logger.traceLog("RtkMediaClient: MediaUnifiedPlan: IceGatheringState: ${state.name}")
        // Only Gathering and Complete are forwarded, and every other gathering state is dropped
        // without a log line.
        when (state) {
          IceGatheringState.Gathering -> {
            observer.emit(
              UnifiedPlanEmitData(
                UnifiedPlanEvents.IceGatheringStateChange(
                  IceGatheringState.Gathering
                )
              )
            )
          }

          IceGatheringState.Complete -> {
            observer.emit(
              UnifiedPlanEmitData(
                UnifiedPlanEvents.IceGatheringStateChange(
                  IceGatheringState.Complete
                )
              )
            )
          }

          else -> {

          }
        }
      }.launchIn(coroutineScope)

    // For each data channel the connection announces, four collectors are launched on the
    // handler's scope. They are not tied to that channel's lifetime and stop only when close
    // cancels the scope.
    _pc.onDataChannel
      .onEach { dataChannel ->
        dataChannel.onOpen
          .onEach(UnifiedPlanAddEventListenersClosure5x1(this, dataChannel))
          .launchIn(coroutineScope)
        dataChannel.onClose
          .onEach(UnifiedPlanAddEventListenersClosure5x2(this))
          .launchIn(coroutineScope)
        dataChannel.onError
          .onEach(UnifiedPlanAddEventListenersClosure5x3(this, dataChannel))
          .launchIn(coroutineScope)
        dataChannel.onMessage
          .onEach(UnifiedPlanAddEventListenersClosure5x4(this, dataChannel))
          .launchIn(coroutineScope)
      }.launchIn(coroutineScope)
  }
}
