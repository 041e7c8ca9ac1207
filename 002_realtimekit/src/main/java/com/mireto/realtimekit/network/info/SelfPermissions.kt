/*
 * Gathers a participant's permission groups into one object and offers convenience checks over
 * them. The fromPreset factory builds the object, and each group is built from the same preset by
 * its own fromPreset. The can... methods then read single flags or combine several of them, and
 * the media checks also weigh the current stage status. toMap flattens the groups into a
 * string-keyed map and stores the preset config as JSON text.
 */
package com.mireto.realtimekit.network.info

import com.mireto.realtimekit.media.MediaPermission
import com.mireto.realtimekit.network.models.ParticipantPreset
import com.mireto.realtimekit.network.models.ParticipantPresetConfig
import com.mireto.realtimekit.stage.StageStatus

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * userConfig defaults to null, and fromPreset fills it with the preset's config.
 */
data class SelfPermissions(
    val miscellaneous: MiscellaneousPermissions,
    val host: HostPermissions,
    val plugins: PluginPermissions,
    val polls: PollPermissions,
    val media: MediaPermissions,
    val chat: ChatPermissions,
    val privateChat: PrivateChatPermissions,
    val livestream: LivestreamPermissions,
    val userConfig: ParticipantPresetConfig? = null
) {
    /**
     * Each group contributes its own toMap result under a fixed key. hashMapOf keeps no key order,
     * and a null userConfig becomes the JSON text null rather than being left out.
     */
    fun toMap(): Map<String, Any> {
        return hashMapOf(
            "miscellaneous" to miscellaneous.toMap(),
            "media" to media.toMap(),
            "plugins" to plugins.toMap(),
            "polls" to polls.toMap(),
            "chat" to chat.toMap(),
            "host" to host.toMap(),
            "livestream" to livestream.toMap(),
            "config" to Json.encodeToString(userConfig)
        )
    }

    fun canPublishVideo(stageStatus: StageStatus): Boolean {
        // Stage status can grant publishing on its own. With a NOT_ALLOWED video permission and
        // status ON_STAGE, the result is still true. Only a permission other than ALLOWED combined
        // with any other stage status gives false.
        return media.video.permission == MediaPermission.ALLOWED || stageStatus == StageStatus.ON_STAGE || stageStatus == StageStatus.ACCEPTED_TO_JOIN_STAGE
    }

    fun canPublishAudio(stageStatus: StageStatus): Boolean {
        // This follows the same rule as video, but it reads media.audioPermission directly instead
        // of a nested video-style object.
        return media.audioPermission == MediaPermission.ALLOWED || stageStatus == StageStatus.ON_STAGE || stageStatus == StageStatus.ACCEPTED_TO_JOIN_STAGE
    }

    fun canCreatePoll(): Boolean {
        return polls.canCreate
    }
    fun canViewPoll(): Boolean {
        return polls.canView
    }
    fun canVoteOnPoll() : Boolean {
        return polls.canVote
    }

    fun closePlugins() : Boolean {
        return plugins.canClose
    }
    fun canStartPlugins() : Boolean {
        return plugins.canLaunch
    }

    fun canRecord(): Boolean {
        return host.canTriggerRecording
    }

    fun canSendChatText(): Boolean {
        return chat.canSendText
    }

    fun canSendChatFile(): Boolean {
        return chat.canSendFiles
    }

    /**
     * This will check for host capabilities such as [HostPermissions.canKickParticipant],
     * [HostPermissions.canMuteAudio], [HostPermissions.canMuteVideo],
     * [HostPermissions.canPinParticipant]
     * */
    fun canDoParticipantHostControls(): Boolean {
        // Returns true when any one of the four host flags is set. For example, if only
        // canPinParticipant is true, the result is true.
        return host.canMuteAudio || host.canMuteVideo || host.canKickParticipant || host.canPinParticipant
    }


    companion object {
        /**
         * @param participantPreset : `Preset` from network
         * @return `SelfPermissions`
         */
        internal fun fromPreset(participantPreset: ParticipantPreset): SelfPermissions {

            // The arguments are positional, so their order must match the constructor's parameter
            // order. Each group reads the same preset independently.
            return SelfPermissions(
                MiscellaneousPermissions.fromPreset(participantPreset),
                HostPermissions.fromPreset(participantPreset),
                PluginPermissions.fromPreset(participantPreset),
                PollPermissions.fromPreset(participantPreset),
                MediaPermissions.fromPreset(participantPreset),
                ChatPermissions.fromPreset(participantPreset),
                PrivateChatPermissions.fromPreset(participantPreset),
                LivestreamPermissions.fromPreset(participantPreset),
                participantPreset.config
            )
        }
    }

}
