/*
 * Implements the internal event listener by overriding each of its shown callbacks and forwarding
 * the same arguments to the interface's own default body through super<InternalEvents>. The class
 * therefore behaves exactly as those defaults do, so changing any callback means editing its
 * override here.
 */
package com.mireto.realtimekit.media

import com.mireto.realtimekit.events.InternalEvents
import com.mireto.realtimekit.socket.events.payloadmodel.inbound.WebSocketMeetingPeerUser
import com.mireto.realtimekit.socket.events.payloadmodel.inbound.WebSocketStageStatus

/**
 * The internal constructor limits creation to this module, while the class itself stays public.
 */
class MediaRoomControllerSetupMediaListenersClosure internal constructor() : InternalEvents {
				override fun onRoomJoined(peers: List<WebSocketMeetingPeerUser>, pinnedPeerId: String?, stageStatus: WebSocketStageStatus) {
					super<InternalEvents>.onRoomJoined(peers, pinnedPeerId, stageStatus);
				}
				override fun onWaitlistEntryAccepted() {
					super<InternalEvents>.onWaitlistEntryAccepted();
				}
				override fun onWaitlistEntryRejected() {
					super<InternalEvents>.onWaitlistEntryRejected();
				}
				override fun connectToRoomNode() {
					super<InternalEvents>.connectToRoomNode();
				}
				override fun disconnectFromRoomNode() {
					super<InternalEvents>.disconnectFromRoomNode();
				}
				override fun connectMedia() {
					super<InternalEvents>.connectMedia();
				}
				override fun disconnectMedia() {
					super<InternalEvents>.disconnectMedia();
				}
				override fun createProducers() {
					super<InternalEvents>.createProducers();
				}
				/**
				 * Old and new peer ids are forwarded in the order they were received.
				 */
				override fun onSelfPeerIdChanged(oldPeerId: String, newPeerId: String) {
					super<InternalEvents>.onSelfPeerIdChanged(oldPeerId, newPeerId);
				}
				override fun onLeaveMediaRoom() {
					super<InternalEvents>.onLeaveMediaRoom();
				}
			}
