/*
 * Carries a participant's private-chat permissions and can be built from either of two model
 * types, renaming their fields to canSend, canSendText, canSendFiles and canReceiveMessages.
 */
package com.mireto.realtimekit.network.info

import com.mireto.realtimekit.network.models.ChatPrivatePermissions
import com.mireto.realtimekit.network.models.ParticipantPreset
import com.mireto.realtimekit.network.models.PrivateChatPreset

class PrivateChatPermissions(
    val canSend: Boolean,
    val canSendText: Boolean,
    val canSendFiles: Boolean,
    val canReceiveMessages: Boolean
) {
    internal companion object {
        internal fun fromPreset(participantPreset: ParticipantPreset): PrivateChatPermissions {
            // The property is named private, which is a Kotlin keyword, so it needs backticks; its
            // value goes to the nullable-model constructor below.
            val privatePerms = participantPreset.permissions.chat.`private`
            return PrivateChatPermissions(privatePerms)
        }
    }

    @Suppress("unused")
    fun toMap(): Map<String, Any> {
        return hashMapOf(
            "canSend" to this.canSend,
            "canSendText" to this.canSendText,
            "canSendFiles" to this.canSendFiles,
            "canReceiveMessages" to this.canReceiveMessages
        )
    }

    /**
     * A null privatePerms sets all four flags to false through the elvis defaults, so a preset
     * with no private section grants no private-chat rights. When the object is present, its text,
     * files and canReceive values go into canSendText, canSendFiles and canReceiveMessages.
     */
    constructor(privatePerms: ChatPrivatePermissions?) : this(
        privatePerms?.canSend ?: false,
        privatePerms?.text ?: false,
        privatePerms?.files ?: false,
        privatePerms?.canReceive ?: false
    )

    /**
     * Copies the four PrivateChatPreset values directly, with no null defaults, in the same order
     * as the other constructor.
     */
    constructor(preset: PrivateChatPreset) : this(
        preset.canSend,
        preset.text,
        preset.files,
        preset.canReceive
    )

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
        return "PrivateChatPermissions(canSend=$canSend, canSendText=$canSendText, canSendFiles=$canSendFiles, " +
            "canReceiveMessages=$canReceiveMessages)"
    }
}
