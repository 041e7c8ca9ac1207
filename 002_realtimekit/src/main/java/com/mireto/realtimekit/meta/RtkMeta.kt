package com.mireto.realtimekit.meta

import com.mireto.realtimekit.models.RtkMeetingState
import com.mireto.realtimekit.models.RtkMeetingType
import com.mireto.realtimekit.spotlight.ActiveTab
import com.mireto.realtimekit.spotlight.ActiveTabType

/**
 * Public read-only view over MetaController; every property is read live on each access, nothing
 * is cached.
 */
class RtkMeta internal constructor(private val metaController: MetaController) {
    /**
     * Retrieves the unique meeting ID associated with the current meeting instance.
     *
     * @return The unique meeting ID as a string.
     */
    val meetingId: String
        get() = metaController.meetingId

    /**
     * Retrieves the title of the current meeting.
     *
     * @return The title of the meeting as a string.
     */
    val meetingTitle: String
        get() = metaController.meetingTitle

    /**
     * Retrieves the timestamp indicating when the current meeting started.
     *
     * @return The timestamp of the meeting start time as a string, or an empty string if unknown.
     */
    val meetingStartedTimestamp: String
        get() = metaController.meetingStatedTimestamp

    /**
     * Retrieves the type of the current meeting.
     *
     * The meeting type is derived from the participant's preset view type,
     * such as group call or webinar.
     *
     * @return The type of the meeting as an instance of `RtkMeetingType`.
     */
    val meetingType: RtkMeetingType
        get() = metaController.meetingType

    /**
     * Retrieves the authentication token used to authorize the current meeting session.
     *
     * @return The authentication token as a string.
     */
    val authToken: String
        get() = metaController.authToken

    /**
     * Retrieves the configuration settings for the current meeting.
     *
     * @return The configuration settings as an instance of `MeetingConfig`.
     */
    val meetingConfig: MeetingConfig
        get() = metaController.meetingConfig

    /**
     * Retrieves the current state of the meeting as a [RtkMeetingState] object.
     *
     * @return A [RtkMeetingState] object representing the current state of the meeting.
     */
    val meetingState: RtkMeetingState
        get() = metaController.meetingState

    /**
     * Represents the currently spotlit active tab.
     *
     * This property retrieves the [ActiveTab] instance from the [metaController].
     * If no active tab exists, it will return `null`.
     *
     * @return The currently active [ActiveTab], or `null` if none is active.
     */
    val selfActiveTab: ActiveTab?
        get() = metaController.selfActiveTab

    /**
     * Falls back to a default state when no connection provider is set.
     */
    val mediaConnectionState: MediaConnectionState
        get() = metaController.mediaConnectionState

    /**
     * Reports a disconnected socket with zero attempts when no provider is set.
     */
    val socketConnectionState: SocketConnectionState
        get() = metaController.socketConnectionState

    /**
     * Serializes meeting metadata into a map.
     *
     * This function converts key meeting information into a `Map<String, Any>` format.
     * It includes the meeting's unique identifier, title, start timestamp, and type.
     *
     * @return A map containing the serialized meeting metadata.
     */
    fun toMap(): Map<String, Any> {
        // Title and start timestamp are empty strings when unknown, so every key is always present
        // and no value is null.
        val map = HashMap<String, Any>()
        map["meetingId"] = meetingId
        map["meetingTitle"] = meetingTitle
        map["meetingStartedTimestamp"] = meetingStartedTimestamp
        // Uses the enum constant name, for example "WEBINAR", not a display label.
        map["meetingType"] = meetingType.name
        return map
    }

    /**
     * Returns before the tab change has been applied.
     */
    fun syncTab(
        id: String,
        tabType: ActiveTabType,
    ) = metaController.syncTab(id, tabType)
}
