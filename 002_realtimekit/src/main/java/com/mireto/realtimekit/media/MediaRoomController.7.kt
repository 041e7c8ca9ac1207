/*
 * Reacts to media events from the SFU layer by rebuilding a failed WebRTC transport or by
 * rejoining the room. handleHiveInternalEvents collects the event flow on a Default-dispatcher
 * scope. Each transport reconnect runs while transportMutex is held, so reconnects never overlap.
 * A receive-side reconnect drops consumers and the activated peer set and refreshes the grid. A
 * send-side reconnect rebuilds producers to match the local video and audio state.
 */
package com.mireto.realtimekit.media

import com.mireto.realtimekit.internal.media.webrtc.SfuMediaEvents
import com.mireto.realtimekit.internal.media.webrtc.device.Direction
import com.mireto.realtimekit.internal.media.webrtc.producer.ProducerType
import com.mireto.realtimekit.internal.media.webrtc.transport.Transport
import com.mireto.realtimekit.controllers.BaseController
import com.mireto.realtimekit.events.InternalEvents
import com.mireto.realtimekit.media.sfu.IRtkSfu
import com.mireto.realtimekit.observability.RtkLogger
import com.mireto.realtimekit.utils.DeadlockDetectingMutex
import com.shepeliev.webrtckmp.RtpTransceiverDirection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

internal class MediaRoomController(
    override val controllerContainer: IControllerContainer,
    override val _preset: Preset?,
) : BaseController(), IRoomNodeController, InternalEvents {
    private val logTag: String = "MediaRoomController"

    /**
     * Peer ids tracked by this controller; both a receive-transport reconnect and reset replace it
     * with an empty set.
     */
    private var activatedProducingPeerIds: Set<String> = linkedSetOf()

    var roomJoined = false
    private var roomJoiningInProgress = false

    private val coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.Default)

    private var totalRejoinCount = 0

    private val transportMutex: DeadlockDetectingMutex = DeadlockDetectingMutex()

    override suspend fun reconnectTransport(transport: Transport) {
        // Skips the reconnect while a join has started but not finished.
        if (roomJoined == false && roomJoiningInProgress) {
            return
        }

        // ICE servers are fetched before the old transport is closed, so if this call throws, the
        // transport is left open and the exception reaches the caller's catch.
        val iceServers = controllerContainer.apiClient.getICEServers().iceServers
        transport.close()

        // Any direction other than SendOnly, such as RecvOnly or SendRecv, takes the receive
        // branch.
        if (transport.getDirection() != RtpTransceiverDirection.SendOnly) {
            sfuUtils.cleanupConsumers(null)
            sfuUtils.createWebRtcTransport(Direction.RECV, iceServers)
            activatedProducingPeerIds = linkedSetOf()
            controllerContainer.participantController.refreshGridParticipants(true)
        } else {
            sfuUtils.createWebRtcTransport(Direction.SEND, iceServers)
            RtkLogger.info("$logTag: Transport connected now need to start creating producers")

            val videoTrack =
                if (controllerContainer.selfController.self._videoEnabled) {
                    controllerContainer.platformUtilsProvider.mediaUtils.getVideoTrack()
                } else {
                    null
                }
            // Video producers are reset with the current camera track, or with null when local
            // video is disabled.
            sfuUtils.resetVideoProducers(videoTrack, null)
            sfuUtils.removeProducer(ProducerType.MIC, false)

            // The mic producer was removed above and is replaced here from a freshly created audio
            // track.
            val audioTrack =
                controllerContainer.platformUtilsProvider.mediaUtils.createAudioTrack()
            sfuUtils.shareMic(audioTrack)
            // When local audio is disabled the new mic producer still exists, but it is paused.
            if (!controllerContainer.selfController.self._audioEnabled) {
                sfuUtils.pauseMic()
            }
        }
    }

    private fun handleHiveInternalEvents() {
        sfuUtils.observerFlow
            .onEach { sfuEmitData ->
                val mediaEvent = sfuEmitData.event
                if (mediaEvent is SfuMediaEvents.ReconnectTransport) {
                    val transport = (sfuEmitData.event as SfuMediaEvents.ReconnectTransport).transport
                    try {
                        transportMutex.withLock {
                            reconnectTransport(transport)
                        }
                        RtkLogger.info("$logTag: Transport reconnected ${transport.getId()}")
                    } catch (exception: Exception) {
                        RtkLogger.info("$logTag: Error on reconnecting transports: $exception")
                    }
                } else if (mediaEvent is SfuMediaEvents.Rejoin) {
                    val force = (sfuEmitData.event as SfuMediaEvents.Rejoin).force

                    // The count is checked before it is incremented, so counts 0 through 3 pass:
                    // four unforced rejoins run and the fifth is refused at count 4. A forced
                    // rejoin skips both checks but still increments the count.
                    if (totalRejoinCount > 3 && !force) {
                        RtkLogger.warn("$logTag: cannot rejoin more already rejoined 3 times")
                        return@onEach
                    }
                    if (roomJoiningInProgress && !force) {
                        RtkLogger.warn("$logTag: room joining in progress, cannot start rejoining")
                        return@onEach
                    }

                    totalRejoinCount++

                    RtkLogger.warn(
                        "$logTag: rejoining the room because transports are failing or media hub is closed",
                        mapOf(
                            "rejoinCount" to totalRejoinCount.toString(),
                            "force" to force.toString(),
                        ),
                    )

                    reJoinRoom()
                }
            }.launchIn(coroutineScope)
    }

    /**
     * Only the peer set is cleared; totalRejoinCount and the join flags keep their values.
     */
    private fun reset() {
        activatedProducingPeerIds = linkedSetOf()
    }
}
