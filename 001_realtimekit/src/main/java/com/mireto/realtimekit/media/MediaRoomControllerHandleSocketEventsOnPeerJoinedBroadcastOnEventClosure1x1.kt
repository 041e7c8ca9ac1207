/*
 * Handles a peer-joined broadcast by decoding the payload with the response adapter. For any peer
 * other than the local one, it registers the peer with the participant controller, attaches each
 * of its producers, and then refreshes the grid. Nothing happens until the controller reports the
 * room as joined. The remote member starts with audio muted, video off, default flags and empty
 * metadata, while each producer state keeps the broadcast's own pause and screen share values.
 */
package com.mireto.realtimekit.media

import com.mireto.realtimekit.internal.media.webrtc.producer.ProducerId
import com.mireto.realtimekit.internal.media.webrtc.producer.ProducerState
import com.mireto.realtimekit.observability.RtkLogger
import com.mireto.realtimekit.participants.ParticipantController
import com.mireto.realtimekit.socket.events.payloadmodel.inbound.MeetingPeerFlags
import com.mireto.realtimekit.socket.events.payloadmodel.inbound.MeetingPeerMetadata
import com.mireto.realtimekit.socket.events.payloadmodel.inbound.WebSocketMeetingPeerUser
import kotlinx.coroutines.CoroutineScope
import media.ProducerKind
import media.edge.PeerJoinBroadcastResponse

internal class MediaRoomControllerHandleSocketEventsOnPeerJoinedBroadcastOnEventClosure1x1(
    private val mediaRoomController: MediaRoomController,
    private val payload: ByteArray?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        with(mediaRoomController) {
            RtkLogger.info("$logTag: Peer Joined Broadcast")
            // Broadcasts that arrive before the room is joined are dropped, not queued.
            if (!roomJoined) {
                return
            }
            // Any Exception, including a null payload hitting the non-null assertion or a decode
            // failure, is caught and logged at info level, so handling ends without propagating.
            try {
                val peerJoinBroadcastResponse =
                    PeerJoinBroadcastResponse.ADAPTER.decode(payload!!)

                peerJoinBroadcastResponse.participant?.let { peerDetailState ->
                    RtkLogger.info("$logTag: Got peer joined with Id: ${peerDetailState.peer_id}")
                    // A broadcast carrying the local peer's id is ignored, so the local user is
                    // never added as a remote participant.
                    if (peerId != peerDetailState.peer_id) {
                        // A missing user_id becomes an empty string; the peer must be registered
                        // before its producers so they have a participant to attach to.
                        val remoteMember = WebSocketMeetingPeerUser(
                            id = peerDetailState.peer_id,
                            userId = peerDetailState.user_id ?: "",
                            name = peerDetailState.display_name,
                            audioMuted = true,
                            flags = MeetingPeerFlags(),
                            participantMetadata = MeetingPeerMetadata(
                                "", ""
                            ),
                            videoEnabled = false,
                        )

                        // create a room participant
                        // notify room participant state manager
                        (participantController() as ParticipantController).onPeerJoined(remoteMember)
                        // register all the producers

                        peerDetailState.producer_states.forEach { producerDetail ->
                            val producerState = ProducerState(
                                producerId = ProducerId(producerDetail.producer_id),
                                producingPeerId = peerDetailState.peer_id,
                                producingTransportId = producerDetail.producing_transport_id ?: "",
                                kind = if (producerDetail.kind == ProducerKind.AUDIO) "audio" else "video",
                                paused = producerDetail.pause,
                                screenShare = producerDetail.screen_share,
                                mimeType = producerDetail.mime_type ?: ""
                            )
                            // Each producer is mapped first: kind becomes "audio" only for
                            // ProducerKind.AUDIO and "video" for every other kind, and a missing
                            // transport id or mime type becomes an empty string.
                            addProducerToParticipant(producerState)
                        }

                        // The grid is refreshed once, after all producers are attached, and never
                        // when the participant field is absent or the peer is local.
                        participantController().refreshGridParticipants()
                    }
                }
            } catch (e: Exception) {
                RtkLogger.info("$logTag: Error in peer joined broadcast $e")
            }
        }
    }
}
