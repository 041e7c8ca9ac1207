package com.mireto.realtimekit

import com.mireto.realtimekit.errors.MeetingError
import com.mireto.realtimekit.spotlight.ActiveTab

/**
 * Listener for what has happened with the current [RealtimeKitClient]
 */
interface RtkMeetingRoomEventListener : RtkConnectionEventListener {
    /**
     * Called when meeting init starts
     */
    fun onMeetingInitStarted() {}

    /**
     * Called when meeting init is completed
     *
     * @param meeting the pertinent meeting
     */
    fun onMeetingInitCompleted(meeting: RealtimeKitClient) {}

    /**
     * Called when meeting init completed with error
     *
     * @param error the error
     */
    fun onMeetingInitFailed(error: MeetingError) {}

    /**
     * Called when meeting room join starts
     */
    fun onMeetingRoomJoinStarted() {}

    /**
     * Called when meeting room join is completed
     *
     * @param meeting the pertinent meeting
     */
    fun onMeetingRoomJoinCompleted(meeting: RealtimeKitClient) {}

    /**
     * Called when meeting room join failed
     *
     * @param error the error
     */
    fun onMeetingRoomJoinFailed(error: MeetingError) {}

    /**
     * Called when leave relates events are dispatched
     */
    fun onMeetingRoomLeaveStarted() {}

    /**
     * Called when leave relates events are dispatched
     */
    fun onMeetingRoomLeaveCompleted() {}

    /**
     * Called when meeting ends
     */
    fun onMeetingEnded() {}

    /**
     * Called when [ActiveTab] changes for current session
     *
     * @param meeting the current meeting
     * @param activeTab the active tab
     */
    fun onActiveTabUpdate(meeting: RealtimeKitClient, activeTab: ActiveTab) {}
}
