/*
 * Routes SDK events to three groups of registered listeners: room, livestream and data update. A
 * caller posts an RtkEventType through triggerEvent, which hops through a dedicated single-thread
 * scope and then runs triggerEventInternal on the main thread. There a when over the event type
 * picks which listeners receive which callbacks, and in what order. The add and remove methods and
 * delivery all share the same listener lists. Leaving the room ends the controller: after the
 * leave-completed callbacks it disposes itself, so events posted later are not delivered.
 */
package com.mireto.realtimekit.events

import com.mireto.realtimekit.RtkMeetingRoomEventListener
import com.mireto.realtimekit.livestream.LivestreamState
import com.mireto.realtimekit.livestream.RtkLivestreamEventListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext
import kotlinx.coroutines.withContext

internal class EventController : IEventController {
    /**
     * Every triggerEvent call launches on this one dedicated thread, so postings start one at a
     * time in call order before each switches to the main thread.
     */
    private val serialScope = CoroutineScope(newSingleThreadContext("EventController"))
    /**
     * Plain lists allow duplicates: a listener added twice receives each event twice and stays
     * registered until it is removed twice.
     */
    private val roomEventListeners = mutableListOf<RtkMeetingRoomEventListener>()
    private val livestreamEventListeners = mutableListOf<RtkLivestreamEventListener>()
    private val dataUpdateListeners = mutableListOf<RtkDataUpdateListener>()

    // Events are queued on a single thread and delivered to listeners on the main thread.
    override fun triggerEvent(eventType: RtkEventType) {
        // launch returns at once, so triggerEvent never blocks its caller and listeners run later,
        // not inside this call.
        serialScope.launch {
            withContext(Dispatchers.Main) {
                triggerEventInternal(eventType)
            }
        }
    }

    /**
     * Runs on the main thread and only calls listeners, so an event whose listener group is empty
     * has no effect.
     */
    private fun triggerEventInternal(eventType: RtkEventType) {
        when (eventType) {
            is RtkEventType.OnMeetingRoomInitStarted -> {
                ArrayList(roomEventListeners).forEach { it.onMeetingInitStarted() }
            }

            is RtkEventType.OnMeetingRoomInitCompleted -> {
                // Data update listeners get the self permissions and then the plugin list before
                // any room listener hears that init completed, so both updates have already been
                // dispatched when onMeetingInitCompleted runs.
                ArrayList(dataUpdateListeners).forEach {
                    it.onSelfPermissionsUpdate(permission = eventType.permissions)
                }
                ArrayList(dataUpdateListeners).forEach {
                    it.onPluginsUpdates(plugins = eventType.plugins)
                }
                ArrayList(roomEventListeners).forEach {
                    it.onMeetingInitCompleted(meeting = eventType.meeting)
                }
            }

            is RtkEventType.OnMeetingRoomInitFailed -> {
                ArrayList(roomEventListeners).forEach {
                    it.onMeetingInitFailed(error = eventType.error)
                }
            }

            RtkEventType.OnMeetingRoomLeaveStarted -> {
                ArrayList(roomEventListeners).forEach {
                    it.onMeetingRoomLeaveStarted()
                }
            }

            RtkEventType.OnMeetingEnded -> {
                ArrayList(roomEventListeners).forEach {
                    it.onMeetingEnded()
                }
            }

            is RtkEventType.OnMeetingRoomLeave -> {
                ArrayList(roomEventListeners).forEach {
                    it.onMeetingRoomLeaveCompleted()
                }
                // Disposing here, after the leave-completed callbacks, cancels the serial scope
                // and clears the room and data update listeners. The rest of this branch does not
                // suspend, so it still finishes, but any event triggered afterwards is launched
                // into a cancelled scope and never reaches a listener.
                this.dispose()
            }

            is RtkEventType.OnActiveTabUpdate -> {
                ArrayList(roomEventListeners).forEach {
                    it.onActiveTabUpdate(
                        meeting = eventType.meeting,
                        activeTab = eventType.activeTab
                    )
                }
            }

            is RtkEventType.OnMeetingRoomJoinStarted -> {
                ArrayList(roomEventListeners).forEach {
                    it.onMeetingRoomJoinStarted()
                }
            }

            is RtkEventType.OnMeetingRoomJoined -> {
                // Unlike init completion, here room listeners hear about the join first, and data
                // update listeners get the permissions afterwards.
                ArrayList(roomEventListeners).forEach {
                    it.onMeetingRoomJoinCompleted(meeting = eventType.meeting)
                }
                ArrayList(dataUpdateListeners).forEach {
                    it.onSelfPermissionsUpdate(permission = eventType.permissions)
                }
            }

            is RtkEventType.OnMeetingRoomJoinFailed -> {
                ArrayList(roomEventListeners).forEach {
                    it.onMeetingRoomJoinFailed(error = eventType.error)
                }
            }

            is RtkEventType.OnLivestreamStateChanged -> {
                // The full livestream data is pushed only on reaching STREAMING or IDLE, and
                // before the state change callback. For example, IDLE to STREAMING yields
                // onLivestreamUpdate then onLivestreamStateChanged, while a change into any other
                // state yields only onLivestreamStateChanged.
                if (eventType.newState == LivestreamState.STREAMING ||
                    eventType.newState == LivestreamState.IDLE
                ) {
                    ArrayList(livestreamEventListeners).forEach {
                        it.onLivestreamUpdate(data = eventType.livestreamData)
                    }
                }
                ArrayList(livestreamEventListeners).forEach { listener ->
                    listener.onLivestreamStateChanged(
                        oldState = eventType.oldState,
                        newState = eventType.newState
                    )
                }
            }

            is RtkEventType.OnLivestreamError -> {
                // On error the data update always goes out first and the message second, each as a
                // separate full pass over the listeners.
                ArrayList(livestreamEventListeners).forEach {
                    it.onLivestreamUpdate(data = eventType.livestreamData)
                }
                ArrayList(livestreamEventListeners).forEach { listener ->
                    listener.onLivestreamError(message = eventType.message)
                }
            }

            is RtkEventType.OnViewerCountUpdated -> {
                ArrayList(livestreamEventListeners).forEach { listener ->
                    listener.onViewerCountUpdated(count = eventType.count)
                }
            }

            is RtkEventType.OnMetaUpdate -> {
                ArrayList(dataUpdateListeners).forEach { listener ->
                    listener.onMetaUpdate(
                        meetingId = eventType.meetingId,
                        meetingTitle = eventType.meetingTitle,
                        meetingStartedTimestamp = eventType.meetingStartedTimestamp,
                        roomType = eventType.meetingType,
                        designToken = eventType.designToken
                    )
                }
            }

            is RtkEventType.OnScreenShareUpdate -> {
                ArrayList(dataUpdateListeners).forEach { listener ->
                    listener.onScreenShareUpdate(screenShares = eventType.screenShares)
                }
            }

            is RtkEventType.OnPluginsUpdates -> {
                // Like the other branches this iterates a snapshot, so a listener may add or
                // remove a data update listener from inside onPluginsUpdates.
                ArrayList(dataUpdateListeners).forEach {
                    it.onPluginsUpdates(plugins = eventType.activePlugins)
                }
            }

            is RtkEventType.OnMediaConnectionUpdate -> {
                ArrayList(roomEventListeners).forEach {
                    it.onMediaConnectionUpdate(update = eventType.update)
                }
            }

            is RtkEventType.OnSocketConnectionUpdate -> {
                ArrayList(roomEventListeners).forEach {
                    it.onSocketConnectionUpdate(newState = eventType.newState)
                }
            }
        }
    }

    override fun addRoomEventListener(roomEventListener: RtkMeetingRoomEventListener) {
        roomEventListeners.add(roomEventListener)
    }

    override fun removeRoomEventListener(roomEventListener: RtkMeetingRoomEventListener) {
        // Removes only the first equal entry, so a listener added twice still receives events
        // after one removal.
        if (roomEventListeners.contains(roomEventListener)) {
            roomEventListeners.remove(roomEventListener)
        }
    }

    override fun addLivestreamEventListener(livestreamEventListener: RtkLivestreamEventListener) {
        livestreamEventListeners.add(livestreamEventListener)
    }

    override fun removeLivestreamEventListener(livestreamEventListener: RtkLivestreamEventListener) {
        if (livestreamEventListeners.contains(livestreamEventListener)) {
            livestreamEventListeners.remove(livestreamEventListener)
        }
    }

    override fun addDataUpdateListener(dataUpdateListener: RtkDataUpdateListener) {
        dataUpdateListeners.add(dataUpdateListener)
    }

    override fun removeDataUpdateListener(dataUpdateListener: RtkDataUpdateListener) {
        dataUpdateListeners.remove(dataUpdateListener)
    }

    override fun dispose() {
        // Cancelling the scope also drops posted events still waiting for the main thread, and a
        // cancelled scope cannot be restarted, so this instance delivers nothing afterwards.
        serialScope.cancel()
        roomEventListeners.clear()
        dataUpdateListeners.clear()
    }
}
