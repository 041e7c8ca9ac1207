/*
 * Bundles everything derived from one ParticipantPreset: its raw config, name, waiting-room type,
 * mobile grid settings, self permissions and design tokens. fromPreset is the only builder shown,
 * and it hands each part to its own factory or constructor; equality and hashing cover all six
 * properties.
 */
package com.mireto.realtimekit.network.info

import com.mireto.realtimekit.network.models.ParticipantPreset
import com.mireto.realtimekit.network.models.ParticipantPresetConfig
import com.mireto.realtimekit.network.models.WaitingRoomType

class PresetInfo(
    val config: ParticipantPresetConfig,
    val name: String,
    val waitingRoomType: WaitingRoomType,
    val gridInfo: GridInfo,
    val permissions: SelfPermissions,
    val ui: RtkDesignToken

) {
    companion object {
        /**
         * Converts the waiting-room string by name with WaitingRoomType.valueOf, so the string
         * must match a declared constant exactly, case included, or the call throws. The grid
         * comes only from the mobile entry of the streams config.
         */
        internal fun fromPreset(participantPreset: ParticipantPreset): PresetInfo {
            val permissions = SelfPermissions.fromPreset(participantPreset)
            return PresetInfo(
                participantPreset.config,
                participantPreset.name,
                WaitingRoomType.valueOf(participantPreset.permissions.waitingRoomType),
                GridInfo(participantPreset.config.streamsConfig.mobile),
                permissions,
                RtkDesignToken.fromPreset(participantPreset)
            )
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PresetInfo) return false

        if (config != other.config) return false
        if (name != other.name) return false
        if (waitingRoomType != other.waitingRoomType) return false
        if (gridInfo != other.gridInfo) return false
        if (permissions != other.permissions) return false
        if (ui != other.ui) return false

        return true
    }

    /**
     * Uses the same six properties as equals, in the same order, folding each one in with
     * multiplier 31.
     */
    override fun hashCode(): Int {
        var result = config.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + waitingRoomType.hashCode()
        result = 31 * result + gridInfo.hashCode()
        result = 31 * result + permissions.hashCode()
        result = 31 * result + ui.hashCode()
        return result
    }

    override fun toString(): String {
        return "PresetInfo(config=$config, name=$name, waitingRoomType=$waitingRoomType, gridInfo=$gridInfo, " +
            "permissions=$permissions, ui=$ui)"
    }


}
