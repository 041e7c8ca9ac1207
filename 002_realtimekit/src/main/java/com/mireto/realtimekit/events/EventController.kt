/*
 * Routes meeting, livestream and data events to three lists of registered listeners. triggerEvent
 * queues each event on a private single-thread scope and then switches to the main dispatcher.
 * There, triggerEventInternal picks the listener list by event type and calls the matching
 * callback on a copy of that list. Some events also read current state from the controller
 * container at delivery time, such as self permissions, plugins, livestream data and meeting meta.
 * A leave event notifies room listeners and then disposes the controller, which cancels the scope
 * and clears room and data listeners.
 */
package com.mireto.realtimekit.events

import com.mireto.realtimekit.RtkMeetingRoomEventListener
import com.mireto.realtimekit.controllers.BaseController
import com.mireto.realtimekit.controllers.IControllerContainer
import com.mireto.realtimekit.livestream.LivestreamState
import com.mireto.realtimekit.livestream.RtkLivestreamEventListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext
import kotlinx.coroutines.withContext

internal class EventController(controllerContainer: IControllerContainer) : BaseController(controllerContainer),
    IEventController {
    /**
     * A dedicated one-thread dispatcher backs the queue; it is cancelled in dispose, after which
     * new launches on this scope no longer run their blocks.
     */
    private val serialScope = CoroutineScope(newSingleThreadContext("EventController"))
    /**
     * Plain lists allow duplicates: adding the same listener twice makes it receive each callback
     * twice.
     */
    private val roomEventListeners = mutableListOf<RtkMeetingRoomEventListener>()
    private val livestreamEventListeners = mutableListOf<RtkLivestreamEventListener>()
    private val dataUpdateListeners = mutableListOf<RtkDataUpdateListener>()

    // Events are queued in order on a single thread, then delivered to listeners on the main thread.
    override fun triggerEvent(eventType: RtkEventType) {
        serialScope.launch {
            // State read by the handlers, such as permissions or meta, is taken when the event is
            // delivered on Main, not when triggerEvent was called.
            withContext(Dispatchers.Main) {
                triggerEventInternal(eventType)
            }
        }
    }

    /**
     * Runs synchronously on the caller's thread, so calling it directly skips the serial queue and
     * the switch to Main.
     */
    internal fun triggerEventInternal(eventType: RtkEventType) {
        when (eventType) {
            // Each branch iterates over a copy (toMutableList), so a listener that adds or removes
            // listeners inside its callback does not change the list being iterated.
            RtkEventType.OnMeetingRoomInitStarted -> roomEventListeners.toMutableList()
                .forEach { roomEventListener -> roomEventListener.onMeetingInitStarted() }
            is RtkEventType.OnMeetingRoomInitCompleted -> {
                // Data listeners get permissions and then the plugin list before room listeners
                // hear onMeetingInitCompleted, so that state is already pushed when the completion
                // callback runs.
                dataUpdateListeners.toMutableList().forEach { dataUpdateListener ->
                    dataUpdateListener.onSelfPermissionsUpdate(controllerContainer.selfController.self.permissions)
                }
                dataUpdateListeners.toMutableList().forEach { dataUpdateListener ->
                    dataUpdateListener.onPluginsUpdates(controllerContainer.pluginsController.allPlugins)
                }
                roomEventListeners.toMutableList()
                    .forEach { roomEventListener -> roomEventListener.onMeetingInitCompleted(eventType.meeting) }
            }
            is RtkEventType.OnMeetingRoomInitFailed -> roomEventListeners.toMutableList()
                .forEach { roomEventListener -> roomEventListener.onMeetingInitFailed(eventType.error) }
            RtkEventType.OnMeetingRoomLeaveStarted -> roomEventListeners.toMutableList()
                .forEach { roomEventListener -> roomEventListener.onMeetingRoomLeaveStarted() }
            RtkEventType.OnMeetingEnded -> roomEventListeners.toMutableList()
                .forEach { roomEventListener -> roomEventListener.onMeetingEnded() }
            // Room listeners are notified first, because dispose clears that list right after.
            RtkEventType.OnMeetingRoomLeave -> {
                roomEventListeners.toMutableList()
                    .forEach { roomEventListener -> roomEventListener.onMeetingRoomLeaveCompleted() }
                // Cancelling the scope here also drops events queued behind this one that have not
                // yet been delivered; livestream listeners are not cleared by dispose.
                dispose()
            }
            is RtkEventType.OnActiveTabUpdate -> roomEventListeners.toMutableList().forEach { roomEventListener ->
                roomEventListener.onActiveTabUpdate(eventType.meeting, eventType.activeTab)
            }
            RtkEventType.OnMeetingRoomJoinStarted -> roomEventListeners.toMutableList()
                .forEach { roomEventListener -> roomEventListener.onMeetingRoomJoinStarted() }
            is RtkEventType.OnMeetingRoomJoined -> {
                // After a join, the order is the reverse of init: the completion callback comes
                // first, then the permission refresh.
                roomEventListeners.toMutableList()
                    .forEach { roomEventListener -> roomEventListener.onMeetingRoomJoinCompleted(eventType.meeting) }
                dataUpdateListeners.toMutableList().forEach { dataUpdateListener ->
                    dataUpdateListener.onSelfPermissionsUpdate(
                        controllerContainer.selfController.self.permissions
                    )
                }
            }
            is RtkEventType.OnMeetingRoomJoinFailed -> {
                roomEventListeners.toMutableList()
                    .forEach { roomEventListener ->
                        roomEventListener.onMeetingRoomJoinFailed(
                            eventType.error
                        )
                    }
            }
            is RtkEventType.OnLivestreamStateChanged -> {
                // Only the STREAMING and IDLE states push a fresh livestreamData snapshot before
                // the state change. For example, with newState STREAMING, listeners get
                // onLivestreamUpdate and then onLivestreamStateChanged; any other state gets just
                // the second call.
                when (eventType.newState) {
                    LivestreamState.STREAMING,
                    LivestreamState.IDLE -> livestreamEventListeners.toMutableList().forEach { livestreamEventListener ->
                        livestreamEventListener.onLivestreamUpdate(controllerContainer.livestreamController.livestreamData)
                    }
                    else -> { }
                }
                livestreamEventListeners.toMutableList().forEach { livestreamEventListener ->
                    livestreamEventListener.onLivestreamStateChanged(
                        eventType.oldState,
                        eventType.newState
                    )
                }
            }
            is RtkEventType.OnLivestreamError -> {
                // The current livestream data is pushed before the error message, so listeners see
                // the latest data when handling onLivestreamError.
                livestreamEventListeners.toMutableList()
                    .forEach { livestreamEventListener -> livestreamEventListener.onLivestreamUpdate(controllerContainer.livestreamController.livestreamData) }
                livestreamEventListeners.toMutableList()
                    .forEach { livestreamEventListener -> livestreamEventListener.onLivestreamError(eventType.message) }
            }
            is RtkEventType.OnViewerCountUpdated -> livestreamEventListeners.toMutableList()
                .forEach { livestreamEventListener -> livestreamEventListener.onViewerCountUpdated(eventType.count) }
            // All five values come from metaController at delivery time, and meetingType is passed
            // as its enum name string.
            RtkEventType.OnMetaUpdate -> dataUpdateListeners.toMutableList().forEach { dataUpdateListener ->
                dataUpdateListener.onMetaUpdate(
                    controllerContainer.metaController.meetingId,
                    controllerContainer.metaController.meetingTitle,
                    controllerContainer.metaController.meetingStatedTimestamp,
                    controllerContainer.metaController.meetingType.name,
                    controllerContainer.metaController.designToken
                )
            }
            is RtkEventType.OnScreenShareUpdate -> {
                dataUpdateListeners.toMutableList()
                    .forEach { dataUpdateListener -> dataUpdateListener.onScreenShareUpdate(eventType.screenShares) }
            }
            is RtkEventType.OnPluginsUpdates -> {
                dataUpdateListeners.toMutableList().forEach { it.onPluginsUpdates(eventType.activePlugins) }
            }
            is RtkEventType.OnMediaConnectionUpdate -> {
                roomEventListeners.toMutableList()
                    .forEach { roomEventListener -> roomEventListener.onMediaConnectionUpdate(eventType.update) }
            }
            is RtkEventType.OnSocketConnectionUpdate -> {
                roomEventListeners.toMutableList()
                    .forEach { roomEventListener -> roomEventListener.onSocketConnectionUpdate(eventType.newState) }
            }
        }
    }

    /**
     * No duplicate check; see the note on the listener lists.
     */
    override fun addRoomEventListener(roomEventListener: RtkMeetingRoomEventListener) {
        roomEventListeners.add(roomEventListener)
    }

    override fun removeRoomEventListener(roomEventListener: RtkMeetingRoomEventListener) {
        // MutableList.remove drops only the first matching entry, so a listener added twice stays
        // registered once after one removal.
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
        // Removing a listener that is not present leaves the list unchanged.
        dataUpdateListeners.remove(dataUpdateListener)
    }

    override fun dispose() {
        // Cancelling first means no more queued events are delivered while the lists are being
        // cleared.
        serialScope.cancel()
        roomEventListeners.clear()
        dataUpdateListeners.clear()
    }
}
