package com.mireto.realtimekit.media.sfu

import com.mireto.realtimekit.internal.media.webrtc.SfuEmitData
import com.mireto.realtimekit.internal.media.webrtc.consumer.Consumer
import com.mireto.realtimekit.internal.media.webrtc.consumer.ConsumerId
import com.mireto.realtimekit.internal.media.webrtc.device.Direction
import com.mireto.realtimekit.internal.media.webrtc.producer.Producer
import com.mireto.realtimekit.internal.media.webrtc.producer.ProducerState
import com.mireto.realtimekit.internal.media.webrtc.producer.ProducerType
import com.mireto.realtimekit.network.models.IceServerData
import com.mireto.realtimekit.socket.handlers.SFUSocketHandler
import com.shepeliev.webrtckmp.AudioTrack
import com.shepeliev.webrtckmp.MediaStreamTrack
import com.shepeliev.webrtckmp.VideoTrack
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * IRtkSfu extends IRtkSfuUtils, so an implementation must also provide the mute, screen-share and
 * cleanup operations.
 */
internal interface IRtkSfu : IRtkSfuUtils {
  val sfuSocketHandler: SFUSocketHandler
  /**
   * Keyed by type, so at most one producer exists per ProducerType. Putting another producer of
   * the same type replaces the entry.
   */
  val producers: Map<ProducerType, Producer>
  /**
   * Keyed by consumer id, so each id maps to exactly one consumer.
   */
  val consumers: Map<ConsumerId, Consumer>
  fun init()

  /** Setup SFU transports */
  suspend fun setupTransports(iceServers: List<IceServerData>? = null)

  /** Create WebRTC transport for SFU */
  suspend fun createWebRtcTransport(
    direction: Direction,
    iceServers: List<IceServerData>,
  )

  /** Cleanup producer and close it */
  fun removeProducer(
    type: ProducerType,
    stopTracks: Boolean?,
  )

  // ---------- Common (Consuming/Producing) Methods ---------- //
  suspend fun resetVideoProducers(
    videoTrack: MediaStreamTrack?,
    screenShareTrack: MediaStreamTrack?,
  )

  /**
   * Pausing and resuming suspend, while the disable calls below do not. Callers cannot await a
   * disable.
   */
  suspend fun pauseCam()

  suspend fun resumeCam()

  suspend fun pauseMic()

  suspend fun resumeMic()

  /**
   * Non-suspending, so these can be called outside a coroutine.
   */
  fun disableCam()

  fun disableMic()

  fun disableScreenShare()

  /**
   * Targets the producer of the given type, which the producers map holds at most once.
   */
  suspend fun replaceTrack(
    type: ProducerType,
    track: MediaStreamTrack,
  )

  /** Close the consumers with the given ids */
  suspend fun closeConsumers(
    consumerIds: List<ConsumerId>,
    force: Boolean? = null,
  )

  /** Cleanup consumers for the given peer */
  suspend fun cleanupConsumers(peerId: String?)

  // ---------- Producing Methods ---------- //
  /** Share camera video */
  suspend fun shareCam(videoTrack: MediaStreamTrack?)

  /** Share screen-shared track */
  suspend fun shareScreen(
    videoTrack: MediaStreamTrack?,
    audioTrack: MediaStreamTrack?,
  )

  /** Share microphone audio */
  suspend fun shareMic(audioTrack: MediaStreamTrack?)

  /** Self audio and video tracks */
  fun getSelfTrack(): Pair<AudioTrack?, VideoTrack?>

  // ---------- Consuming Methods ---------- //
  suspend fun handleNewConsumer(producers: List<ProducerState>)

  /** Close the consumer with the given id */
  suspend fun closeConsumer(
    consumerId: ConsumerId,
    force: Boolean? = null,
  )

  // flow of observer
  val observerFlow: MutableSharedFlow<SfuEmitData>
}
