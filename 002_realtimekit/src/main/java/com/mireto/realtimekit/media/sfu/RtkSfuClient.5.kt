package com.mireto.realtimekit.media.sfu

import com.mireto.realtimekit.internal.media.webrtc.consumer.Consumer
import com.mireto.realtimekit.internal.media.webrtc.consumer.ConsumerCreationTaskException
import com.mireto.realtimekit.internal.media.webrtc.consumer.ConsumerId
import com.mireto.realtimekit.internal.media.webrtc.producer.ProducerId
import com.mireto.realtimekit.internal.media.webrtc.producer.ProducerState
import com.mireto.realtimekit.internal.media.webrtc.transport.Transport
import com.mireto.realtimekit.controllers.IControllerContainer
import com.mireto.realtimekit.internal.callstats.CallStats
import com.mireto.realtimekit.meta.MediaConnectionStateProvider
import com.mireto.realtimekit.observability.RtkLogger
import com.mireto.realtimekit.participants.RtkParticipants
import com.mireto.realtimekit.socket.events.payloadmodel.inbound.WebSocketPeerMuteModel
import com.mireto.realtimekit.utils.SynchronizedMap
import com.shepeliev.webrtckmp.MediaStreamTrackKind
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class RtkSfuClient : IRtkSfu, MediaConnectionStateProvider {

  private lateinit var logTag: String
  private lateinit var callStatsClient: CallStats
  private lateinit var participants: RtkParticipants

  private var _recvTransport: Transport? = null

  private lateinit var _consumers: SynchronizedMap<ConsumerId, Consumer>
  private lateinit var producersInProgress: MutableList<ProducerId>

  // INTERNAL CONTROLLERS
  private lateinit var _controllerContainer: IControllerContainer

  private lateinit var serialScope: CoroutineScope
  private lateinit var defScope: CoroutineScope

  // Methods to handle various events
  private suspend fun handleCloseConsumer(consumerId: ConsumerId): Unit =
    _consumers.withLock { lookupConsumer(consumerId) }?.let { consumer ->
      participants.joined.find { it.id == consumer.peerId }?.let { participant ->
        if (consumer.appData?.get("screenShare") == true) {
          if (consumer.kind == MediaStreamTrackKind.Video) {
            _controllerContainer.participants.joined.find { it.id == participant.id }
              ?.let { screenSharePeer ->
                screenSharePeer.set_screenShareTrack(null)
                _controllerContainer.participantController.onPeerScreenSharedEnded(screenSharePeer)
              }
              ?: return
          }
        }
        else {
          if (consumer.kind == MediaStreamTrackKind.Video) {
            _controllerContainer.participantController.onParticipantVideoMuted(participant)
          } else {
            _controllerContainer.participantController.onPeerAudioMuted(
              WebSocketPeerMuteModel(
                participant.id
              )
            )
          }
        }
        // The consumer is removed only once a matching participant was found and notified.
        _consumers.withLock { removeConsumer(consumer) }
        // Returning Unit keeps this block non-null, so the warning below fires only when no
        // participant matches.
        Unit
      } ?: RtkLogger.warn("$logTag::handleCloseConsumer::No participant found for consumer id $consumerId")
    } ?: RtkLogger.warn("$logTag::handleCloseConsumer::No consumer found for $consumerId")


  private fun initConsumer(consumer: Consumer?): Unit = consumer?.let {
    RtkLogger.info("$logTag::initConsumer::${it.kind.name}")
    // Stats registration is launched, not awaited, so handleConsumer may run before it.
    serialScope.launch {
      callStatsClient.registerConsumer(it)
    }
    handleConsumer(it)
    // initConsumer is not suspending, so this blocks the caller until the consumer is added to the
    // map.
    runBlocking {
      _consumers.withLock { addConsumerInitializer(it) }
    }
  } ?: Unit

  override suspend fun handleNewConsumer(producers: List<ProducerState>) = _recvTransport?.let { recvTransport ->
    if (recvTransport.closed) return@let
    val alreadyConsumedProducers = _consumers.withLock { alreadyConsumedProducerIds() }
    // Drop in-progress ids whose consumer now exists, so the list keeps only producers still being
    // consumed.
    producersInProgress.removeAll { alreadyConsumedProducers.contains(it) }
    val newProducers = producers.filterNot { producersInProgress.contains(it.producerId) }
      .filterNot {
        alreadyConsumedProducers.contains(
          it.producerId
        )
      }

    if (newProducers.isEmpty()) {
      RtkLogger.info("$logTag::handleNewConsumer::No new producers to consume")
      return@let
    }
    // Mark these producers before consuming so an overlapping call skips them instead of consuming
    // them twice.
    producersInProgress.addAll(newProducers.map { it.producerId })

    try {
      val consumers: List<CompletableDeferred<Consumer>> =
        _recvTransport!!.consume(newProducers)
      consumers.forEach { defConsumer ->
        defScope.launch { initConsumer(defConsumer.await()) }
      }
    } catch (e: Exception) {
      when (e) {
        is ConsumerCreationTaskException -> {
          // Retry the failed creation task once and wait for its result
          val retryConsumer = _recvTransport!!.retryFailedConsumerCreationTasks(listOf(e)).first()
          try {
            initConsumer(retryConsumer.await())
          } catch (retryError: Exception) {
            when (retryError) {
              is ConsumerCreationTaskException ->
                RtkLogger.error("$logTag: Failed to complete consumer creation task again", retryError)
              else -> RtkLogger.error("$logTag: Unknown error on creating consumer", retryError)
            }
          }
        }
        else -> RtkLogger.error("$logTag: Unknown error on creating consumer", e)
      }
    }
    // Returning Unit keeps the elvis below from firing when the transport exists.
    Unit
  } ?: Unit
}
