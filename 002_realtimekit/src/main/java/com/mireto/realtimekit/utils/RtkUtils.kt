/*
 * Maps a meeting type to whether the local client may produce video or audio.
 */
package com.mireto.realtimekit.utils

import com.mireto.realtimekit.models.RtkMeetingType

internal object RtkUtils {
  internal fun getSupportsVideoProduction(meetingType: RtkMeetingType): Boolean {
      return when (meetingType) {
        // Audio rooms are the only type without video; every other type returns true.
        RtkMeetingType.AUDIO_ROOM -> false
        else -> true
      }
    }

  internal fun getSupportsAudioProduction(meetingType: RtkMeetingType): Boolean {
      return true
    }
}
