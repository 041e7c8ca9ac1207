/*
 * A snapshot of which chat actions the current user may take, copied from a participant preset by
 * fromPreset. Equality and hashing use the same four flags, so two instances built from equal
 * presets match in sets and maps.
 */
package com.mireto.realtimekit.network.info

import com.mireto.realtimekit.network.models.ParticipantPreset

/**
 * Contains chat permissions of the current user.
 */
class ChatPermissions(
    val canSend: Boolean,
    val canSendText: Boolean,
    val canSendFiles: Boolean,
    val canPinMessage: Boolean
) {
    companion object {
        /**
         * The send, text and file flags come from the preset's public chat section, but
         * canPinMessage reads the preset-wide pinParticipant flag instead of a chat field.
         */
        internal fun fromPreset(participantPreset: ParticipantPreset): ChatPermissions {
            return ChatPermissions(
                participantPreset.permissions.chat.`public`.canSend,
                participantPreset.permissions.chat.`public`.text,
                participantPreset.permissions.chat.`public`.files,
                participantPreset.permissions.pinParticipant
            )
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ChatPermissions) return false

        if (canSend != other.canSend) return false
        if (canSendText != other.canSendText) return false
        if (canSendFiles != other.canSendFiles) return false
        if (canPinMessage != other.canPinMessage) return false

        return true
    }

    override fun hashCode(): Int {
        var result = canSend.hashCode()
        result = 31 * result + canSendText.hashCode()
        result = 31 * result + canSendFiles.hashCode()
        result = 31 * result + canPinMessage.hashCode()
        return result
    }

    override fun toString(): String {
        return "ChatPermissions(canSend=$canSend, canSendText=$canSendText, canSendFiles=$canSendFiles, canPinMessage=$canPinMessage)"
    }
}
