package com.mireto.realtimekit.media

import com.mireto.realtimekit.events.InternalEvents
import com.mireto.realtimekit.internal.media.webrtc.SfuMediaEvents
import com.mireto.realtimekit.internal.media.webrtc.device.Direction
import com.mireto.realtimekit.internal.media.webrtc.producer.ProducerType
import com.mireto.realtimekit.internal.media.webrtc.transport.Transport
import com.mireto.realtimekit.network.IApiClient
import com.mireto.realtimekit.observability.RtkLogger
import com.mireto.realtimekit.participants.ParticipantController
import com.mireto.realtimekit.platform.IRtkPlatformUtilsProvider
import com.mireto.realtimekit.self.SelfController
import com.mireto.realtimekit.utils.DeadlockDetectingMutex
import com.shepeliev.webrtckmp.RtpTransceiverDirection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

internal class MediaRoomController(
    private val coroutineScope: CoroutineScope,
    private val apiClient: IApiClient,
    private val platformUtilsProvider: IRtkPlatformUtilsProvider,
    val selfController: () -> SelfController,
    val participantController: () -> ParticipantController
) : IRoomNodeController, InternalEvents {
    val logTag = "MediaRoomController"

    // serializes transport reconnections
    private val transportMutex = DeadlockDetectingMutex("MediaRoomController.Transport")

    @get:Synchronized @set:Synchronized
    private var activatedProducingPeerIds: Set<String> = setOf()

    @get:Synchronized @set:Synchronized
    private var totalRejoinCount: Int = 0

    @get:Synchronized @set:Synchronized
    private var roomJoiningInProgress: Boolean = false

    @get:Synchronized @set:Synchronized
    private var roomJoined = false

    private fun handleHiveInternalEvents() {
        // Events are handled one at a time, in order, so a slow reconnect delays every later
        // event.
        sfuUtils.observerFlow.onEach {
            val event = it.event
            when (event) {
                is SfuMediaEvents.ReconnectTransport -> {
                    val transport = (it.event as SfuMediaEvents.ReconnectTransport).transport

                    // Caught here so that a failed reconnect, including a failed ICE server fetch,
                    // is only logged and the collector keeps running for later events.
                    try {
                        transportMutex.withLock {
                            reconnectTransport(transport)
                        }
                        RtkLogger.info("$logTag: Transport reconnected ${transport.id}")
                    } catch (e: Exception) {
                        RtkLogger.info("$logTag: Error on reconnecting transports: $e")
                    }
                }
                is SfuMediaEvents.Rejoin -> {
                    val force = (it.event as SfuMediaEvents.Rejoin).force

                    // Checked before the increment, so four unforced rejoins pass (count 0 to 3)
                    // and the fifth is dropped. A forced rejoin skips both checks and still raises
                    // the count.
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
                        mapOf("rejoinCount" to totalRejoinCount.toString(), "force" to force.toString())
                    )

                    reJoinRoom()
                }
                else -> {

                }
            }
        }.launchIn(coroutineScope)
    }

    override suspend fun reconnectTransport(transport: Transport) {
        // skipped while a room join is still underway
        if (roomJoined || !roomJoiningInProgress) {
            // Fetched before close, so if the fetch throws, the old transport is left open.
            val iceServers = apiClient.getICEServers().iceServers
            transport.close()

            // Any direction other than SendOnly is rebuilt as a receive transport.
            if (transport.direction == RtpTransceiverDirection.SendOnly) {
                sfuUtils.createWebRtcTransport(
                    direction = Direction.SEND,
                    ices = iceServers
                )

                RtkLogger.info("$logTag: Transport connected now need to start creating producers")
                // A video track is passed only when self video is on; otherwise null.
                sfuUtils.resetVideoProducers(
                    track = if (selfController().self._videoEnabled) platformUtilsProvider.mediaUtils.getVideoTrack() else null,
                    null
                )

                sfuUtils.removeProducer(
                    type = ProducerType.MIC,
                    emitState = false
                )

                sfuUtils.shareMic(platformUtilsProvider.mediaUtils.createAudioTrack())

                // The mic producer is always rebuilt first and then paused when audio is off, so
                // the new send transport carries a mic producer either way.
                if (!selfController().self._audioEnabled) {
                    sfuUtils.pauseMic()
                }
            } else {
                sfuUtils.cleanupConsumers(null)
                sfuUtils.createWebRtcTransport(
                    direction = Direction.RECV,
                    ices = iceServers,
                )

                // Reset because the consumers were cleaned up above, so the grid refresh starts
                // from an empty set.
                activatedProducingPeerIds = mutableSetOf()

                participantController().refreshGridParticipants(replace = true)
            }
        }
    }

}
