/*
 * Helpers that turn empty parse results into null and let regex results destructure past the tenth
 * capture group.
 */
@file:JvmName("SdpVersionKt")

package com.mireto.realtimekit.internal.media.sdp

import kotlin.text.MatchResult

internal fun String.toOptionalString(): String? = takeIf { it.isNotEmpty() }

/**
 * An empty string gives null, while non-numeric text throws NumberFormatException.
 */
internal fun String.toOptionalLong(): Long? = takeIf { it.isNotEmpty() }?.toLong()

/**
 * groupValues[0] is the whole match, so index 11 is the eleventh capture group.
 */
private operator fun MatchResult.Destructured.component11(): String = this.match.groupValues[11]

private operator fun MatchResult.Destructured.component12(): String = this.match.groupValues[12]

private operator fun MatchResult.Destructured.component13(): String = this.match.groupValues[13]
