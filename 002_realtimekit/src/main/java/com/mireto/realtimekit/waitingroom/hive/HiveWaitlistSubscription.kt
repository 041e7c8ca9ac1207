/*
 * Connects the waiting-room accepted and rejected socket events to the one subscriber held by the
 * base WaitlistSubscription. The socket listener is registered only when no subscriber is set yet.
 * It is removed only when the current subscriber unsubscribes, so socket registration follows that
 * subscriber's lifetime. Incoming events are routed by event id, and their payload is not used.
 */
package com.mireto.realtimekit.waitingroom.hive

import com.mireto.realtimekit.socket.socketservice.RoomSocketEvent
import com.mireto.realtimekit.socket.socketservice.SocketService
import com.mireto.realtimekit.socket.socketservice.SocketServiceEventListener
import com.mireto.realtimekit.waitingroom.WaitlistSubscription

internal class HiveWaitlistSubscription(private val socketService: SocketService) : WaitlistSubscription() {
    private val waitlistStatusSocketServiceListener = object : SocketServiceEventListener {
        override fun onEvent(event: Int, eventId: String?, payload: ByteArray?) {
            handleWaitlistStatusSocketEvent(event, payload)
        }
    }

    override fun subscribe(subscriber: WaitlistSubscriber): Boolean {
        // This check runs before super.subscribe. While a subscriber is already set, the socket
        // listener is not registered a second time.
        if (this.subscriber == null) {
            socketService.subscribe(
                RoomSocketEvent.WAITING_ROOM_REQUEST_ACCEPTED.id,
                waitlistStatusSocketServiceListener
            )
            socketService.subscribe(
                RoomSocketEvent.WAITING_ROOM_REQUEST_REJECTED.id,
                waitlistStatusSocketServiceListener
            )
        }
        return super.subscribe(subscriber)
    }

    override fun unsubscribe(subscriber: WaitlistSubscriber): Boolean {
        // This check runs before super.unsubscribe. An object that is not the current subscriber
        // leaves the socket listeners in place.
        if (this.subscriber == subscriber) {
            socketService.unsubscribe(
                RoomSocketEvent.WAITING_ROOM_REQUEST_ACCEPTED.id,
                waitlistStatusSocketServiceListener
            )
            socketService.unsubscribe(
                RoomSocketEvent.WAITING_ROOM_REQUEST_REJECTED.id,
                waitlistStatusSocketServiceListener
            )
        }
        return super.unsubscribe(subscriber)
    }

    private fun handleWaitlistStatusSocketEvent(event: Int, payload: ByteArray?) {
        if (event == RoomSocketEvent.WAITING_ROOM_REQUEST_ACCEPTED.id) {
            // The safe call means an event arriving after the subscriber is cleared does nothing.
            subscriber?.onWaitingRequestAccepted()
        } else if (event == RoomSocketEvent.WAITING_ROOM_REQUEST_REJECTED.id) {
            subscriber?.onWaitingRequestRejected()
        }
    }
}
