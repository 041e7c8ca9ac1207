/*
 * Gives a read-only public view of meeting metadata by delegating every member to the internal
 * MetaController. Each read therefore reflects that controller's current state rather than a
 * snapshot.
 */
package com.mireto.realtimekit.meta

import com.mireto.realtimekit.models.RtkMeetingState
import com.mireto.realtimekit.models.RtkMeetingType
import com.mireto.realtimekit.spotlight.ActiveTab
import com.mireto.realtimekit.spotlight.ActiveTabType

class RtkMeta internal constructor(private val metaController: MetaController) {

    val meetingId: String
        get() = metaController.meetingId

    val meetingTitle: String
        get() = metaController.meetingTitle

    val meetingStartedTimestamp: String
        get() = metaController.meetingStatedTimestamp

    val meetingType: RtkMeetingType
        get() = metaController.meetingType

    val authToken: String
        get() = metaController.authToken

    val meetingConfig: MeetingConfig
        get() = metaController.meetingConfig

    val meetingState: RtkMeetingState
        get() = metaController.meetingState

    /**
     * Null when no spotlight controller is set or no tab is spotlit.
     */
    val selfActiveTab: ActiveTab?
        get() = metaController.selfActiveTab

    val mediaConnectionState: MediaConnectionState
        get() = metaController.mediaConnectionState

    val socketConnectionState: SocketConnectionState
        get() = metaController.socketConnectionState

    /**
     * Returns before the tab is spotlit, because the controller performs the update in a
     * coroutine.
     */
    fun syncTab(id: String, tabType: ActiveTabType) {
        metaController.syncTab(id, tabType)
    }
}
