/*
 * Internal contract for adding and removing room, livestream and data-update listeners. It also
 * tears them down through dispose and fires events by RtkEventType.
 */
package com.mireto.realtimekit.events

import com.mireto.realtimekit.RtkMeetingRoomEventListener
import com.mireto.realtimekit.livestream.RtkLivestreamEventListener

internal interface IEventController {
    fun addRoomEventListener(roomEventListener: RtkMeetingRoomEventListener)
    fun removeRoomEventListener(roomEventListener: RtkMeetingRoomEventListener)
    fun addLivestreamEventListener(livestreamEventListener: RtkLivestreamEventListener)
    fun removeLivestreamEventListener(livestreamEventListener: RtkLivestreamEventListener)
    fun addDataUpdateListener(dataUpdateListener: RtkDataUpdateListener)
    fun removeDataUpdateListener(dataUpdateListener: RtkDataUpdateListener)
    fun dispose()
    /**
     * Takes only the event type, so any data an event carries must come from elsewhere.
     */
    fun triggerEvent(eventType: RtkEventType)
}
