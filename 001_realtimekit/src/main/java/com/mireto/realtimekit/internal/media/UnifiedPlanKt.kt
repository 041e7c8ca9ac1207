/*
 * Adds an x-google-start-bitrate fmtp parameter for video, set to 90% of the summed maximum
 * bitrates in kbps, unless any fmtp line already has one.
 */
@file:JvmName("UnifiedPlanKt")

package com.mireto.realtimekit.internal.media

import com.mireto.realtimekit.internal.media.sdp.SdpFmtp
import kotlin.math.roundToLong

private const val START_BITRATE_MULTIPLIER = 0.9
private const val X_GOOGLE_START_BITRATE = "x-google-start-bitrate"

/**
 * Ensures that the media format parameters include a starting bitrate for video track.
 */
fun addStartBitrateFmtp(
    mediaType: String?,
    payload: Long,
    fmtp: List<SdpFmtp>,
    maxBitratesBps: List<Int?>
): List<SdpFmtp> {
    if (mediaType != "video") {
        return fmtp
    }

    // Null limits are skipped; if none are left, the list is returned unchanged.
    val bitrate =
        maxBitratesBps.filterNotNull().takeIf { it.isNotEmpty() }?.sumOf { it.toLong() }
            ?: return fmtp

    // Example: limits of 500000 and 1000000 bps sum to 1500000, which is 1500 kbps, and times 0.9
    // gives 1350.
    val startBitrate = (bitrate / 1000.0 * START_BITRATE_MULTIPLIER).roundToLong()

    if (fmtp.any { it.config.hasFmtpParameter(X_GOOGLE_START_BITRATE) }) {
        return fmtp
    }

    val fmtpNext =
        "$X_GOOGLE_START_BITRATE=$startBitrate" // Normalized key=value without spaces

    // The first line for this payload gets the parameter appended after a semicolon; without one,
    // a new line is added.
    val index = fmtp.indexOfFirst { it.payload == payload }
    if (index == -1) {
        return fmtp + SdpFmtp(payload, fmtpNext)
    }

    return fmtp.toMutableList().also { newFmtp ->
        val existingItem = newFmtp[index]
        newFmtp[index] = existingItem.copy(config = "${existingItem.config};$fmtpNext")
    }
}

private fun String.hasFmtpParameter(parameterName: String): Boolean {
    return split(';').any { it.trim().substringBefore('=').trim() == parameterName }
}
