/*
 * Applies a newly created consumer to its joined participant once its deferred completes. Video
 * sets either the screen-share track or the camera track and state, and audio sets the enabled
 * state. The client then initialises the consumer. Nothing happens if the deferred fails or no
 * participant matches.
 */
package com.mireto.realtimekit.media.sfu

import com.mireto.realtimekit.internal.media.webrtc.consumer.Consumer
import com.shepeliev.webrtckmp.MediaStreamTrackKind
import com.shepeliev.webrtckmp.VideoTrack
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

/**
 * Handles completion of new consumer creation: once the consumer is ready,
 * its track and state are applied to the matching joined participant.
 */
internal class RtkSfuClientHandleNewConsumerClosure4x1(
    private val defConsumer: CompletableDeferred<Consumer>,
    private val client: RtkSfuClient,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The handler runs when the deferred completes, or at once if it already has, so invoke
        // returns without waiting. A non-null error means failure or cancellation, and the
        // consumer is then dropped.
        defConsumer.invokeOnCompletion { error ->
            if (error == null) {
                // getCompleted is safe here because error is null. The consumer's peerId picks the
                // participant, and a consumer whose peer has not joined is never initialised.
                val participant =
                    client.participants.joined.find { it.id == defConsumer.getCompleted().peerId }
                if (participant != null) {
                    if (defConsumer.getCompleted().track.kind == MediaStreamTrackKind.Video) {
                        // If it is a screen share consumer, we need to set the screen share track
                        if (defConsumer.getCompleted().appData?.get("screenShare") == true) {
                            val screenShareParticipant =
                                client.participants.joined.find { it.id == participant.id }
                            if (screenShareParticipant != null) {
                                screenShareParticipant._screenShareTrack =
                                    defConsumer.getCompleted().track as VideoTrack
                                client.participantController.onPeerScreenShareStarted(
                                    screenShareParticipant,
                                )
                            }
                        } else {
                            // A paused consumer starts the camera as disabled: paused = true gives
                            // _videoEnabled = false and then onPeerVideoMuted.
                            participant._videoEnabled = !defConsumer.getCompleted().paused
                            participant._videoTrack = defConsumer.getCompleted().track as VideoTrack
                            if (participant._videoEnabled) {
                                client.participantController.onPeerVideoUnmuted(
                                    participant.id,
                                )
                            } else {
                                client.participantController.onPeerVideoMuted(
                                    participant.id,
                                )
                            }
                        }
                    } else {
                        // Screen-share audio leaves _audioEnabled untouched and raises no mute
                        // event; only ordinary audio updates it from paused.
                        if (defConsumer.getCompleted().appData?.get("screenShare") != true) {
                            participant._audioEnabled = !defConsumer.getCompleted().paused
                            if (participant._audioEnabled) {
                                client.participantController.onPeerAudioUnmuted(
                                    participant.id,
                                )
                            } else {
                                client.participantController.onPeerAudioMuted(
                                    participant.id,
                                )
                            }
                        }
                    }
                    // Runs after the participant state is set, for every kind of track, but only
                    // when a participant matched.
                    client.initConsumer(defConsumer.getCompleted())
                }
            }
        }
    }
}
