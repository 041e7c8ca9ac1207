/*
 * Drives one SFU transport in one direction over a handler's PeerConnection, with each signalling
 * step sent as a request on observer and its answer awaited on externalObserver. init starts the
 * handler with a track callback that fills remoteTracks and, for a UnifiedPlan handler, sends its
 * events to onHandlerEvent, which updates connectionState and assembles data-channel messages.
 * produce prepares a local offer with handler.send, runs the Produce exchange under produceMutex,
 * then hands the SDP answer back to the handler and registers the Producer. consume runs
 * ConsumePeer then Renegotiate under consumeMutex and then builds each Consumer in the background
 * once its remote track shows up. close tears down producers, consumers, data channels and the
 * handler, then emits Close.
 */
package com.mireto.realtimekit.internal.media.webrtc.transport

import com.mireto.realtimekit.internal.media.HandlerInterface
import com.mireto.realtimekit.internal.media.HandlerRunOptions
import com.mireto.realtimekit.internal.media.HandlerSendOptions
import com.mireto.realtimekit.internal.media.UnifiedPlan
import com.mireto.realtimekit.internal.media.logger.IMediaClientLogger
import com.mireto.realtimekit.internal.media.webrtc.SfuConnectionState
import com.mireto.realtimekit.internal.media.webrtc.SfuEmitData
import com.mireto.realtimekit.internal.media.webrtc.SfuMediaEvents
import com.mireto.realtimekit.internal.media.webrtc.UnifiedPlanEmitData
import com.mireto.realtimekit.internal.media.webrtc.UnifiedPlanEvents
import com.mireto.realtimekit.internal.media.webrtc.consumer.Consumer
import com.mireto.realtimekit.internal.media.webrtc.consumer.ConsumerCreationTaskException
import com.mireto.realtimekit.internal.media.webrtc.consumer.ConsumerCreationTaskOptions
import com.mireto.realtimekit.internal.media.webrtc.consumer.ConsumerId
import com.mireto.realtimekit.internal.media.webrtc.consumer.ConsumerOptions
import com.mireto.realtimekit.internal.media.webrtc.datachannel.DCMessage
import com.mireto.realtimekit.internal.media.webrtc.datachannel.DCMessageChunked
import com.mireto.realtimekit.internal.media.webrtc.datachannel.DataChannel
import com.mireto.realtimekit.internal.media.webrtc.producer.InternalProducerOptions
import com.mireto.realtimekit.internal.media.webrtc.producer.Producer
import com.mireto.realtimekit.internal.media.webrtc.producer.ProducerId
import com.mireto.realtimekit.internal.media.webrtc.producer.ProducerOptions
import com.mireto.realtimekit.internal.media.webrtc.producer.ProducerState
import com.shepeliev.webrtckmp.OfferAnswerOptions
import com.shepeliev.webrtckmp.RtcStatsReport
import com.shepeliev.webrtckmp.RtpTransceiverDirection
import com.shepeliev.webrtckmp.SessionDescription
import com.shepeliev.webrtckmp.TrackEvent
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlin.time.Duration.Companion.seconds

/** Default close reason applied by [closeProducerSendersLocally]. */
internal const val REASON_TRANSPORT_CLOSED: String = "transport closed"

internal const val REASON_DISCONNECTION_CLEANUP: String = "disconnection cleanup"

/**
 * Drains [producers] under [producerMutex] and returns the snapshot you need to finish the
 * teardown outside of the mutex.
 *
 * The mutex is held only long enough to copy [Map.values] into a
 * [List] and call [MutableMap.clear] on the source.
 */
internal suspend fun drainProducersForClose(
  producerMutex: Mutex,
  producers: MutableMap<ProducerId, Producer>,
): List<Producer> =
  producerMutex.withLock {
    val snapshot = producers.values.toList()
    // Clearing under the same lock that produce uses at its registration step means a producer
    // registered after the drain stays in the map and is not closed by this call.
    producers.clear()
    snapshot
  }

/**
 * Closes each [Producer] in [producersToClose]: deactivates its native
 * sender on [handler] by local id, then closes it via [Producer.close]
 * with [reason]. A failed deactivation is logged and the producer is
 * still closed.
 */
internal suspend fun closeProducerSendersLocally(
  producersToClose: List<Producer>,
  handler: HandlerInterface,
  logger: IMediaClientLogger,
  reason: String = REASON_TRANSPORT_CLOSED,
) {
  for (producer in producersToClose) {
    try {
      handler.deactivateSender(producer.localId)
    } catch (cause: Exception) {
      // Only an Exception is caught here; an Error thrown by deactivateSender propagates and
      // leaves the remaining producers in the list unclosed.
      logger.traceWarning(
        "RtkMediaClient: Transport: failed to deactivate sender for producer=${producer.id} localId=${producer.localId}: $cause",
      )
    }
    producer.close(reason)
  }
}

/**
 * One PeerConnection to the SFU in one direction, run by its own handler. Signalling is left to
 * whoever collects [observer]: each step emits its event there (Connect, Produce, ConsumePeer,
 * Renegotiate) and waits for the matching answer on [externalObserver].
 */
class Transport internal constructor(
  private val options: InternalTransportOptions,
  private val coroutineScope: CoroutineScope,
  private val logger: IMediaClientLogger,
) {
  /**
   * Construction throws IllegalArgumentException when the options carry no id.
   */
  val id: String = requireNotNull(options.id) { "InternalTransportOptions.id must not be null" }
  val direction: RtpTransceiverDirection = options.direction

  /** Id the server gave this transport, set by the signalling side on connect. */
  var serverId: String? = null

  /**
   * Set only by close; once true, produce throws, getStats returns null and isCurrentlyConnected
   * returns false.
   */
  var closed: Boolean = false
    private set

  /**
   * The factory is invoked once, at construction, and this handler is shared by every producer and
   * consumer the transport creates.
   */
  private val handler: HandlerInterface = requireNotNull(options.handlerFactory) { "no handler factory" }()
  /**
   * Neither flow replays, so anything emitted with no collector is lost; request guards against
   * this on both sides.
   */
  private val _observer = MutableSharedFlow<SfuEmitData>()
  val observer: Flow<SfuEmitData> = _observer
  val externalObserver = MutableSharedFlow<SfuEmitData>()

  /**
   * Changed only by ConnectionStateChange events from the handler, so it stays New until one
   * arrives.
   */
  private var connectionState = SfuConnectionState.New
  private val producerMutex = Mutex()
  /** Answers carry no request id: one consume exchange at a time, or overlapping ones take each other's answer. */
  private val consumeMutex = Mutex()
  /** Same for produce exchanges: one at a time. */
  private val produceMutex = Mutex()
  private val producers = mutableMapOf<ProducerId, Producer>()
  private val consumers = mutableMapOf<ConsumerId, Consumer>()
  private val dataChannels = mutableMapOf<String, DataChannel>()
  /**
   * The replay of 64 lets createConsumer match a track that arrived before it began waiting, for
   * example during Renegotiate; a track older than the last 64 events is not replayed and that
   * consumer times out.
   */
  private val remoteTracks = MutableSharedFlow<TrackEvent>(replay = 64)

  suspend fun init() {
    // The onTrackHandler callback is the only source for remoteTracks, so without init no consumer
    // can find its track.
    handler.init(
      HandlerRunOptions(
        direction = direction,
        iceServers = options.iceServers,
        iceTransportPolicy = options.iceTransportPolicy,
        additionalSettings = options.additionalSettings,
        proprietaryConstraints = options.proprietaryConstraints,
        onTrackHandler = { event -> remoteTracks.emit(event) },
      )
    )
    (handler as? UnifiedPlan)?.observer?.onEach(::onHandlerEvent)?.launchIn(coroutineScope)
  }

  suspend fun connect() {
    // The handler supplies the local offer; the server's answer SDP goes back through
    // result.callback to finish the connection.
    val result = handler.connect()
    val answer = request<SfuMediaEvents.ConnectAnswer>(SfuMediaEvents.Connect(result.offerSdp))
    result.callback(answer.sdp)
  }

  fun isCurrentlyConnected(): Boolean = !closed && connectionState == SfuConnectionState.Connected

  /** Applies a remote offer and returns the local answer, which is set as local description. */
  suspend fun setRemoteOffer(offer: SessionDescription): SessionDescription {
    // createAnswer needs the remote offer already applied, so these three calls must keep this
    // order.
    handler.pc.setRemoteDescription(offer)
    val answer = handler.pc.createAnswer(OfferAnswerOptions())
    handler.pc.setLocalDescription(answer)
    return answer
  }

  suspend fun getStats(): RtcStatsReport? = if (closed) null else handler.getTransportStats()

  suspend fun produce(producerOptions: ProducerOptions): Producer {
    check(!closed) { "Transport closed" }
    val track = requireNotNull(producerOptions.track) { "ProducerOptions.track must not be null" }
    // The local offer is built before produceMutex is taken, so concurrent produce calls prepare
    // offers in parallel but do their server exchanges one at a time.
    val sendResult = handler.send(
      HandlerSendOptions(
        track = track,
        stream = producerOptions.stream,
        screenShare = producerOptions.appData?.get("screenShare") as? Boolean,
        encodings = producerOptions.encodings,
        codecOptions = producerOptions.codecOptions,
      )
    )
    val answer = produceMutex.withLock {
      request<SfuMediaEvents.ProduceAnswer>(
        SfuMediaEvents.Produce(
          mapOf(
            "offer" to sendResult.offerSdp,
            "kind" to track.kind,
            "paused" to !track.enabled,
            "appData" to producerOptions.appData,
            "codecOptions" to producerOptions.codecOptions,
            "producingTransportId" to serverId,
          )
        )
      )
    }
    // The answer must hold a SessionDescription under "answer" and a String producerId; a missing
    // or mistyped value throws ClassCastException or NullPointerException here, after the server
    // has already answered.
    val localId = sendResult.callback(answer.map["answer"] as SessionDescription) as String
    // Unset options default to stopTracks true, disableTrackOnPause true and zeroRtpOnPause false;
    // null values are dropped from appData, so {"screenShare": true, "x": null} becomes
    // {"screenShare": true}.
    @Suppress("UNCHECKED_CAST")
    val producer = Producer(
      InternalProducerOptions(
        id = ProducerId(answer.map["producerId"] as String),
        localId = localId,
        track = track,
        stopTracks = producerOptions.stopTracks ?: true,
        disableTrackOnPause = producerOptions.disableTrackOnPause ?: true,
        zeroRtpOnPause = producerOptions.zeroRtpOnPause ?: false,
        handler = handler,
        appData = producerOptions.appData.orEmpty().filterValues { it != null } as Map<String, Any>,
      ),
      coroutineScope,
      logger,
    )
    // A producer enters the map only after a successful answer, and close drains only what is in
    // the map.
    producerMutex.withLock { producers[producer.id] = producer }
    _observer.emit(SfuEmitData(SfuMediaEvents.NewProducer(producer)))
    return producer
  }

  /**
   * Asks for consumers of [producerStates]; each deferred completes once the server has answered
   * and the remote track has arrived, or fails with a [ConsumerCreationTaskException].
   */
  suspend fun consume(producerStates: List<ProducerState>): List<CompletableDeferred<Consumer>> {
    // Keyed by producerId, so duplicate states share one deferred and the returned list holds that
    // same deferred at each duplicate's position.
    val deferreds = producerStates.associate { it.producerId to CompletableDeferred<Consumer>() }
    // Both exchanges run under one lock so another consume cannot take either answer; the
    // ConsumePeer answer is kept, and the Renegotiate answer is only awaited.
    val answer = consumeMutex.withLock {
      request<SfuMediaEvents.ConsumePeerAnswer>(SfuMediaEvents.ConsumePeer(producerStates))
        .also { request<SfuMediaEvents.RenegotiateAnswer>(SfuMediaEvents.Renegotiate(it.sdp)) }
    }
    for ((producerId, deferred) in deferreds) {
      val state = answer.consumersMap[producerId]
      // A producer the server left out fails only its own deferred; the others still proceed.
      if (state == null) {
        deferred.completeExceptionally(IllegalStateException("No consumer created for producer $producerId"))
        continue
      }
      val task = ConsumerCreationTaskOptions(
        state.consumerId, state.trackId, state.streamId, state.screenShare, state.paused, state.kind,
        state.producingPeerId, state.producingTransportId, state.mimeType, producerId,
        mapOf("screenShare" to state.screenShare),
      )
      // Launched rather than awaited, so consume returns before any track arrives, and a timeout
      // or other exception reaches the caller through the deferred.
      coroutineScope.launch {
        try {
          deferred.complete(createConsumer(task))
        } catch (e: Exception) {
          deferred.completeExceptionally(e)
        }
      }
    }
    // Mapping over the input keeps the result in the caller's order, which the map's iteration
    // order would not guarantee when keys repeat.
    return producerStates.map { deferreds.getValue(it.producerId) }
  }

  /**
   * Each retry reuses the stored task options and waits a fresh CONSUMER_TRACK_TIMEOUT; the replay
   * buffer may still hold the track if it arrived late.
   */
  fun retryFailedConsumerCreationTasks(failed: List<ConsumerCreationTaskException>): List<Deferred<Consumer>> =
    failed.map { coroutineScope.async { createConsumer(it.options) } }

  suspend fun close() {
    if (closed) return
    // Setting the flag before the first suspension makes a concurrent second close return early
    // instead of tearing down twice.
    closed = true
    closeProducerSendersLocally(drainProducersForClose(producerMutex, producers), handler, logger)
    consumers.values.toList().forEach { it.close(REASON_TRANSPORT_CLOSED) }
    consumers.clear()
    // Data channels are closed but stay in the map.
    dataChannels.values.forEach { it.close() }
    handler.close()
    // Emitted after the handler is closed, so a collector reacting to Close finds teardown
    // complete.
    _observer.emit(SfuEmitData(SfuMediaEvents.Close(REASON_TRANSPORT_CLOSED)))
  }

  private suspend fun createConsumer(task: ConsumerCreationTaskOptions): Consumer {
    // Waits up to 10 seconds for a track whose id matches the task; on timeout the exception is
    // marked isTimedOut and carries the task, ready for retryFailedConsumerCreationTasks.
    val event = withTimeoutOrNull(CONSUMER_TRACK_TIMEOUT) { remoteTracks.first { it.track?.id == task.trackId } }
      ?: throw ConsumerCreationTaskException(task, isTimedOut = true)
    // The transceiver mid becomes the consumer's local id and the key under which its receiver is
    // stored in the handler.
    val localId = event.transceiver.mid
    handler.mapMidReceiver[localId] = event.receiver
    val consumer = Consumer(
      ConsumerOptions(
        task.consumerId, task.producerId, task.producingPeerId, task.producingTransportId, task.kind,
        task.paused, task.mimeType, task.appData, localId, handler, event.track,
      ),
      coroutineScope,
      logger,
    )
    consumers[consumer.id] = consumer
    _observer.emit(SfuEmitData(SfuMediaEvents.NewConsumer(consumer)))
    return consumer
  }

  private suspend fun onHandlerEvent(data: UnifiedPlanEmitData) {
    when (val event = data.event) {
      is UnifiedPlanEvents.ConnectionStateChange -> {
        connectionState = event.state
        _observer.emit(SfuEmitData(SfuMediaEvents.ConnectionStateChanged(event.state)))
      }
      is UnifiedPlanEvents.IceCandidate -> _observer.emit(SfuEmitData(SfuMediaEvents.IceCandidate(event.candidate)))
      is UnifiedPlanEvents.DataChannelMessage -> {
        // The event map must hold a platform DataChannel under "channel" and a String under
        // "message"; anything else throws ClassCastException.
        val rtcChannel = event.map["channel"] as com.shepeliev.webrtckmp.DataChannel
        // One wrapper per channel label, created on the first message, so chunk state for a label
        // persists across messages.
        val channel = dataChannels.getOrPut(rtcChannel.label) { DataChannel(rtcChannel, logger) }
        val text = event.map["message"] as String
        // A message too large for one send arrives in chunks; a whole one is read as one chunk.
        val chunk = runCatching { Json.decodeFromString(DCMessageChunked.serializer(), text) }
          .getOrElse { DCMessageChunked(id = DCMessage.generateId(), count = 1, chunkIndex = 0, chunk = text) }
        // When processMessage yields null nothing is emitted for this message.
        val message = channel.processMessage(chunk) ?: return
        _observer.emit(
          SfuEmitData(SfuMediaEvents.DataChannelMessage(mapOf("channel" to channel, "parsedMessage" to message)))
        )
      }
      else -> logger.traceLog("RtkMediaClient: Transport: $id handler event ${data.event}")
    }
  }

  /** Emits [event] and waits for the answer of type [T] on [externalObserver]. */
  private suspend inline fun <reified T : SfuMediaEvents> request(event: SfuMediaEvents): T = coroutineScope {
    // UNDISPATCHED starts collecting before the emit below, so an answer that comes back at once
    // is still caught; it matches on type alone, so the first answer of type T is taken, whatever
    // request it belongs to.
    val answer = async(start = CoroutineStart.UNDISPATCHED) { externalObserver.first { it.event is T }.event as T }
    // A shared flow drops what is emitted before anyone collects: wait for the signalling side.
    _observer.subscriptionCount.first { it > 0 }
    _observer.emit(SfuEmitData(event))
    answer.await()
  }

  private companion object {
    /**
     * Upper bound createConsumer waits for a remote track before failing the task as timed out.
     */
    val CONSUMER_TRACK_TIMEOUT = 10.seconds
  }
}
