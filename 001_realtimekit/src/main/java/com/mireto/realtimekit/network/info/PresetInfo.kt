/*
 * Gathers a participant preset's name, waiting-room mode, mobile grid settings, self permissions
 * and design tokens into one value built by fromPreset. Every part is derived from the same
 * ParticipantPreset, so the raw config kept alongside them and the derived fields describe one
 * preset. equals and hashCode cover all six fields, the internal config included.
 */
package com.mireto.realtimekit.network.info

import com.mireto.realtimekit.network.models.ParticipantPreset
import com.mireto.realtimekit.network.models.ParticipantPresetConfig
import com.mireto.realtimekit.network.models.WaitingRoomType

class PresetInfo internal constructor(
    internal val config: ParticipantPresetConfig,
    val name: String,
    val waitingRoomType: WaitingRoomType,
    val gridInfo: GridInfo,
    val permissions: SelfPermissions,
    val ui: RtkDesignToken,
) {
    companion object {
        /**
         * SelfPermissions and RtkDesignToken are built from the whole preset, while GridInfo only
         * sees the mobile streams config.
         */
        internal fun fromPreset(participantPreset: ParticipantPreset): PresetInfo {
            val selfPermissions = SelfPermissions.fromPreset(participantPreset)
            // valueOf needs the preset's waiting-room string to match an enum constant name
            // exactly, case included. Otherwise it throws IllegalArgumentException and no
            // PresetInfo is built.
            return PresetInfo(
                participantPreset.config,
                participantPreset.name,
                WaitingRoomType.valueOf(participantPreset.permissions.waitingRoomType),
                GridInfo(participantPreset.config.streamsConfig.mobile),
                selfPermissions,
                RtkDesignToken.fromPreset(participantPreset),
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
        return "PresetInfo(config=$config, name=$name, waitingRoomType=$waitingRoomType, gridInfo=$gridInfo, permissions=$permissions, ui=$ui)"
    }
}
