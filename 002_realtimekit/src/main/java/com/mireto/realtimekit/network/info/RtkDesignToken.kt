/*
 * Collects a participant preset's UI design tokens, namely border radius, border width and colors,
 * into one value object. The companion factory builds it from the preset without changing any of
 * the values.
 */
package com.mireto.realtimekit.network.info

import com.mireto.realtimekit.network.models.BorderRadiusType
import com.mireto.realtimekit.network.models.BorderWidthType
import com.mireto.realtimekit.network.models.ParticipantPreset
import com.mireto.realtimekit.network.models.UserPresetDesignColors

data class RtkDesignToken(
    val borderRadius: BorderRadiusType,
    val borderWidth: BorderWidthType,
    val colors: UserPresetDesignColors
) {

    companion object {
        /**
         * Copies each field straight from participantPreset.ui.designTokens, passing the same
         * references through unchanged.
         */
        internal fun fromPreset(participantPreset: ParticipantPreset): RtkDesignToken {

            return RtkDesignToken(
                participantPreset.ui.designTokens.borderRadius,
                participantPreset.ui.designTokens.borderWidth,
                participantPreset.ui.designTokens.colors
            )
        }
    }
}
