/*
 * Carries a participant's plugin permissions, read from a ParticipantPreset by fromPreset, with
 * value equality over all four properties.
 */
package com.mireto.realtimekit.network.info

import com.mireto.realtimekit.network.models.ParticipantPreset
import com.mireto.realtimekit.network.models.PluginConfig

class PluginPermissions(
    val canClose: Boolean,
    val canLaunch: Boolean,
    private val canEditAcl: Boolean,
    val config: Map<String, PluginConfig>,
) {
    internal companion object {
        /**
         * Maps the preset's canStart flag to canLaunch and copies canClose and the config map;
         * canEditAcl is always false on this path.
         */
        internal fun fromPreset(participantPreset: ParticipantPreset): PluginPermissions {
            return PluginPermissions(
                canClose = participantPreset.permissions.plugins.canClose,
                canLaunch = participantPreset.permissions.plugins.canStart,
                canEditAcl = false,
                config = participantPreset.permissions.plugins.config,
            )
        }
    }

    @Suppress("unused")
    fun toMap(): Map<String, Any> {
        return hashMapOf("canClose" to this.canClose, "canLaunch" to this.canLaunch)
    }

    /**
     * Equality and hashCode both include the private canEditAcl and the config map, and the map is
     * compared with its own equals.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PluginPermissions) return false

        if (canClose != other.canClose) return false
        if (canLaunch != other.canLaunch) return false
        if (canEditAcl != other.canEditAcl) return false
        if (config != other.config) return false

        return true
    }

    override fun hashCode(): Int {
        var result = canClose.hashCode()
        result = 31 * result + canLaunch.hashCode()
        result = 31 * result + canEditAcl.hashCode()
        result = 31 * result + config.hashCode()
        return result
    }

    override fun toString(): String {
        return "PluginPermissions(canClose=$canClose, canLaunch=$canLaunch, canEditAcl=$canEditAcl, config=$config)"
    }
}
