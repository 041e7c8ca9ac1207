/*
 * Holds a participant's plugin permissions, built from a ParticipantPreset by fromPreset, with
 * value equality over all four fields, including the private canEditAcl.
 */
package com.mireto.realtimekit.network.info

import com.mireto.realtimekit.network.models.ParticipantPreset
import com.mireto.realtimekit.network.models.PluginConfig

class PluginPermissions internal constructor(
    val canClose: Boolean,
    val canLaunch: Boolean,
    private val canEditAcl: Boolean,
    val config: Map<String, PluginConfig>,
) {
    companion object {
        /**
         * Copies the preset's plugin flags. canLaunch takes the preset's canStart value, and
         * canEditAcl is always passed as false here.
         */
        internal fun fromPreset(participantPreset: ParticipantPreset) = PluginPermissions(
            participantPreset.permissions.plugins.canClose,
            participantPreset.permissions.plugins.canStart,
            false,
            participantPreset.permissions.plugins.config,
        )
    }

    /**
     * Every field is compared, config by Map equality, so instances holding equal but distinct map
     * objects still count as equal.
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
