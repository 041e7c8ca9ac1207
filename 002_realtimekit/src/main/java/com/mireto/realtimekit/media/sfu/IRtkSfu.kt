/*
 * Declares the SFU media contract: setting up WebRTC transports, publishing local camera, mic and
 * screen tracks as producers, receiving remote media as consumers, and pausing, replacing or
 * closing either side. It extends IRtkSfuUtils, so every implementation also supplies the mute,
 * screen-share, leave and teardown operations. Producers are keyed by ProducerType, so the map
 * holds at most one producer per type. Consumers are keyed by ConsumerId. Events go out through
 * observerFlow.
 */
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

interface IRtkSfu : IRtkSfuUtils {
  val sfuSocketHandler: SFUSocketHandler
  val producers: Map<ProducerType, Producer>
  val consumers: Map<ConsumerId, Consumer>
  fun init()
  /**
   * iceServers defaults to null, so callers may omit it, while createWebRtcTransport requires a
   * non-null list.
   */
  suspend fun setupTransports(iceServers: List<IceServerData>? = null)
  suspend fun createWebRtcTransport(direction: Direction, iceServers: List<IceServerData>)
  // Producer or consumer reset methods
  fun removeProducer(type: ProducerType, stopTracks: Boolean?)
  suspend fun resetVideoProducers(videoTrack: MediaStreamTrack?, screenShareTrack: MediaStreamTrack?)

  // Producer tools
  suspend fun pauseCam()
  suspend fun resumeCam()
  suspend fun pauseMic()
  suspend fun resumeMic()
  fun disableCam()
  fun disableMic()
  fun disableScreenShare()
  suspend fun replaceTrack(type: ProducerType, track: MediaStreamTrack)

  // Consumer tools
  suspend fun closeConsumers(consumerIds: List<ConsumerId>, force: Boolean? = null)
  suspend fun cleanupConsumers(peerId: String?)

  // Publisher
  suspend fun shareCam(videoTrack: MediaStreamTrack?)
  suspend fun shareScreen(videoTrack: MediaStreamTrack?, audioTrack: MediaStreamTrack?)
  suspend fun shareMic(audioTrack: MediaStreamTrack?)
  fun getSelfTrack(): Pair<AudioTrack?, VideoTrack?>

  // Subscriber
  suspend fun handleNewConsumer(producers: List<ProducerState>)
  /**
   * force is nullable with a null default, so implementations see three cases: true, false or
   * omitted.
   */
  suspend fun closeConsumer(consumerId: ConsumerId, force: Boolean? = null)

  /**
   * The flow is typed as mutable, so holders of this interface can emit SfuEmitData as well as
   * collect it.
   */
  val observerFlow: MutableSharedFlow<SfuEmitData>
}
