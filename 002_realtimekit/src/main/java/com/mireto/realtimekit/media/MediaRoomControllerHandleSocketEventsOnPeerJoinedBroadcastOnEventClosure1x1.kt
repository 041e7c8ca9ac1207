/*
 * Handles a peer-joined broadcast by decoding the raw payload into a PeerJoinBroadcastResponse
 * through its ADAPTER and, for a remote peer, building a WebSocketMeetingPeerUser and one
 * ProducerState per announced producer. The producers are added to the controller before
 * participantController.onPeerJoined and refreshGridParticipants run. Any exception while decoding
 * or mapping is logged and swallowed.
 */
package com.mireto.realtimekit.media

import com.mireto.realtimekit.internal.media.webrtc.producer.ProducerId
import com.mireto.realtimekit.observability.RtkLogger
import com.mireto.realtimekit.socket.events.payloadmodel.inbound.MeetingPeerFlags
import com.mireto.realtimekit.socket.events.payloadmodel.inbound.MeetingPeerMetadata
import com.mireto.realtimekit.socket.events.payloadmodel.inbound.WebSocketMeetingPeerUser

import kotlinx.coroutines.CoroutineScope

import media.ProducerKind
import media.edge.PeerJoinBroadcastResponse

internal class MediaRoomControllerHandleSocketEventsOnPeerJoinedBroadcastOnEventClosure1x1(
    private val controller: MediaRoomController,
    private val payload: ByteArray?
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        RtkLogger.info("${controller.logTag}: Peer Joined Broadcast")
        // Broadcasts that arrive while roomJoined is false are only logged and otherwise dropped.
        if (controller.roomJoined) {
            try {
                // A null payload makes the !! throw, and the catch below turns that into a log
                // line instead of a failure of the coroutine.
                val broadcast = PeerJoinBroadcastResponse.ADAPTER.decode(payload!!)
                broadcast.participant?.let { participant ->
                    RtkLogger.info(
                        "${controller.logTag}: Got peer joined with Id: ${participant.peer_id}"
                    )
                    // A broadcast carrying this controller's own peerId is skipped, so the local
                    // peer is never added as a remote participant.
                    if (controller.peerId != participant.peer_id) {
                        // A missing user_id becomes an empty customParticipantId, while host,
                        // admin, recorder, flags and metadata take fixed values here and are not
                        // read from the broadcast.
                        val webSocketUser = WebSocketMeetingPeerUser(
                            id = participant.peer_id,
                            customParticipantId = participant.user_id ?: "",
                            userName = participant.display_name,
                            isHost = false,
                            flags = MeetingPeerFlags(),
                            isAdmin = true,
                            metadata = MeetingPeerMetadata(
                                hand = "",
                                screenWakeLock = ""
                            ),
                            isRecorder = false
                        )

                        // Kind AUDIO maps to "audio" and every other kind to "video"; a missing
                        // transport id or mime type becomes an empty string.
                        participant.producer_states.forEach { producer ->
                            val participantProducerState =
                                com.mireto.realtimekit.internal.media.webrtc.producer.ProducerState(
                                    ProducerId(producer.producer_id),
                                    participant.peer_id,
                                    producer.producing_transport_id ?: "",
                                    if (producer.kind === ProducerKind.AUDIO) "audio" else "video",
                                    producer.pause,
                                    producer.screen_share,
                                    producer.mime_type ?: ""
                                )
                            controller.addProducerToParticipant(participantProducerState)
                        }
                        controller.controllerContainer.participantController.onPeerJoined(
                            webSocketUser
                        )
                        controller.controllerContainer.participantController.refreshGridParticipants()
                    }
                }
            } catch (ex: Exception) {
                // The error is logged at info level and not rethrown.
                RtkLogger.info(
                    "${controller.logTag}: Error in peer joined broadcast ${ex.toString()}"
                )
            }
        }
    }

}
