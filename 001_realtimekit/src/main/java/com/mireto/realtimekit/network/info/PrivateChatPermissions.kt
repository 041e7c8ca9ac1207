/*
 * Holds what a participant may do in private chat, built from the preset's chat.private section.
 * fromPreset hands that section to the secondary constructor, which maps its fields onto the four
 * flags, and equality is by value.
 */
package com.mireto.realtimekit.network.info

import com.mireto.realtimekit.network.models.ParticipantPreset
import com.mireto.realtimekit.network.models.PrivateChatPreset

class PrivateChatPermissions internal constructor(
    val canSend: Boolean,
    val canSendText: Boolean,
    val canSendFiles: Boolean,
    val canReceiveMessages: Boolean,
) {
        companion object {
            internal fun fromPreset(participantPreset: ParticipantPreset) = PrivateChatPermissions(participantPreset.permissions.chat.private)
        }

        /**
         * Maps text to canSendText, files to canSendFiles and canReceive to canReceiveMessages.
         * Unlike the primary constructor, it has no internal modifier, so it is public.
         */
        constructor(preset: PrivateChatPreset) : this(
            preset.canSend,
            preset.text,
            preset.files,
            preset.canReceive,
        )

    /**
     * All four flags must match, and hashCode combines the same four in the same order.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PrivateChatPermissions) return false

        if (canSend != other.canSend) return false
        if (canSendText != other.canSendText) return false
        if (canSendFiles != other.canSendFiles) return false
        if (canReceiveMessages != other.canReceiveMessages) return false

        return true
    }

    override fun hashCode(): Int {
        var result = canSend.hashCode()
        result = 31 * result + canSendText.hashCode()
        result = 31 * result + canSendFiles.hashCode()
        result = 31 * result + canReceiveMessages.hashCode()
        return result
    }

    override fun toString(): String {
        return "PrivateChatPermissions(canSend=$canSend, canSendText=$canSendText, canSendFiles=$canSendFiles, canReceiveMessages=$canReceiveMessages)"
    }
}
