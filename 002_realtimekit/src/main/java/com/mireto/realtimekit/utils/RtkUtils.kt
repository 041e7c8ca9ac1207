package com.mireto.realtimekit.utils

import com.mireto.realtimekit.models.RtkMeetingType

internal object RtkUtils {
  internal val RtkMeetingType.supportsVideoProduction: Boolean
    get() {
      // Only audio rooms refuse video; every other meeting type, including new enum values,
      // supports it.
      return when (this) {
        RtkMeetingType.AUDIO_ROOM -> false
        else -> true
      }
    }

  internal val RtkMeetingType.supportsAudioProduction: Boolean
    get() {
      return true
    }
}
