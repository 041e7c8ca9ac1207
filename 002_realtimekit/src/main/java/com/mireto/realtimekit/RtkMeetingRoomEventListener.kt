package com.mireto.realtimekit

import com.mireto.realtimekit.errors.MeetingError
import com.mireto.realtimekit.spotlight.ActiveTab

/**
 * Every callback has an empty default body, so an implementer overrides only the events it needs.
 */
interface RtkMeetingRoomEventListener: RtkConnectionEventListener {
    /**
     * Called when initialization of meeting has started
     */
    fun onMeetingInitStarted() {}

    /**
     * Called when meeting has been successfully initialized
     */
    fun onMeetingInitCompleted(meeting:RealtimeKitClient) {}

    /**
     * Called when RealtimeKit client failed to initialize
     * @param error error while initializing meeting
     */
    fun onMeetingInitFailed(error: MeetingError) {}

    /**
     * Called when the user is trying to join a room
     */
    fun onMeetingRoomJoinStarted(){}


    /**
     * Called when the user has successfully joined a room
     */
    fun onMeetingRoomJoinCompleted(meeting: RealtimeKitClient){}



    /**
     * Called when the user failed to join room for Reason [error]
     * @param error error while joining room
     */
    fun onMeetingRoomJoinFailed(error: MeetingError){}

    /**
     * Called when the user is trying to leave room
     */
    fun onMeetingRoomLeaveStarted(){}

    /**
     * Called when the user has successfully left room
     */
    fun onMeetingRoomLeaveCompleted() {}


    /**
     * Called when the meeting has ended for the current user
     */
    fun onMeetingEnded() {}


    /**
     * Called with the client and the new active tab, so a handler can act on the meeting without
     * keeping its own reference.
     */
    fun onActiveTabUpdate(meeting:RealtimeKitClient, activeTab:ActiveTab){}
}
