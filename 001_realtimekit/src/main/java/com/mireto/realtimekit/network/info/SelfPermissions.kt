/*
 * Gathers the local user's permissions into one immutable value that is built from a participant
 * preset. fromPreset derives each of the nine permission groups from that same preset and keeps
 * the preset's config as userConfig, so every group reflects one preset. The query methods only
 * read flags from those groups. The two publish checks also weigh the caller's stage status.
 */
package com.mireto.realtimekit.network.info

import com.mireto.realtimekit.media.MediaPermission
import com.mireto.realtimekit.network.models.ParticipantPreset
import com.mireto.realtimekit.network.models.ParticipantPresetConfig
import com.mireto.realtimekit.stage.StageStatus

/**
 * Represents the permissions assigned to the local user.
 */
@ConsistentCopyVisibility
data class SelfPermissions internal constructor(
    val miscellaneous: MiscellaneousPermissions,
    val host: HostPermissions,
    val plugins: PluginPermissions,
    val polls: PollPermissions,
    val media: MediaPermissions,
    val chat: ChatPermissions,
    val privateChat: PrivateChatPermissions,
    val livestream: LivestreamPermissions,
    val connectedMeetings: ConnectedMeetingsPermissions,
    val userConfig: ParticipantPresetConfig? = null
) {

    /**
     * Stage status overrides the media permission. A user whose video permission is NOT_ALLOWED
     * still gets true while ON_STAGE or ACCEPTED_TO_JOIN_STAGE, and false in any other stage
     * status.
     */
    fun canPublishVideo(stageStatus: StageStatus): Boolean {
        return media.video.permission == MediaPermission.ALLOWED ||
                stageStatus == StageStatus.ON_STAGE ||
                stageStatus == StageStatus.ACCEPTED_TO_JOIN_STAGE
    }

    /**
     * Follows the same rule as canPublishVideo, but reads the flat audioPermission field rather
     * than a nested video object.
     */
    fun canPublishAudio(stageStatus: StageStatus): Boolean {
        return  media.audioPermission == MediaPermission.ALLOWED ||
                stageStatus == StageStatus.ON_STAGE ||
                stageStatus == StageStatus.ACCEPTED_TO_JOIN_STAGE
    }

    /**
     * Returns whether this user can create a poll in the current meeting.
     */
    fun canCreatePoll(): Boolean {
        return polls.canCreate
    }

    /**
     * Returns whether this user can view the poll in the current meeting.
     */
    fun canViewPoll(): Boolean {
        return polls.canView
    }

    /**
     * Returns whether this user can vote in a poll in the current meeting.
     */
    fun canVoteOnPoll(): Boolean {
        return polls.canVote
    }
    /**
     * Reads the plugin group's canClose flag; true means the user may close plugins.
     */
    fun closePlugins(): Boolean {
        return this.plugins.canClose
    }
    fun canStartPlugins(): Boolean {
        return this.plugins.canLaunch
    }

    fun canRecord() : Boolean {
        return host.canTriggerRecording
    }

    fun canSendChatText() : Boolean {
        return chat.canSendText
    }

    fun canSendChatFile() : Boolean {
        return chat.canSendFiles
    }

    fun canPinMessage() : Boolean {
        return chat.canPinMessage
    }

    /**
     * True when any one of the four host flags is set; for example, a user who may only pin
     * participants still counts as having host controls.
     */
    fun canDoParticipantHostControls(): Boolean {
        return host.canMuteAudio || host.canMuteVideo || host.canKickParticipant || host.canPinParticipant
    }

    companion object {
        internal fun fromPreset(preset: ParticipantPreset) : SelfPermissions {
            val miscPermissions = MiscellaneousPermissions.fromPreset(preset)
            val hostPermissions = HostPermissions.fromPreset(preset)
            val pluginPermissions = PluginPermissions.fromPreset(preset)
            val pollPermissions = PollPermissions.fromPreset(preset)
            val mediaPermissions = MediaPermissions.fromPreset(preset)
            val chatPermissions = ChatPermissions.fromPreset(preset)
            val privateChatPermissions = PrivateChatPermissions.fromPreset(preset)
            val livestreamPermissions = LivestreamPermissions.fromPreset(preset)
            val connectedMeetingsPermissions = ConnectedMeetingsPermissions.fromPreset(preset)
            // Passes preset.config through as userConfig, so userConfig is set when built here
            // even though the constructor defaults it to null.
            return SelfPermissions(miscPermissions, hostPermissions, pluginPermissions, pollPermissions,
                                   mediaPermissions, chatPermissions, privateChatPermissions, livestreamPermissions,
                                   connectedMeetingsPermissions, preset.config)
        }
    }

}
