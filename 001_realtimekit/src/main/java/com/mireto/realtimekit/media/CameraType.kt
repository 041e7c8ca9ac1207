/*
 * Names camera lens types, and toString gives a readable label.
 */
package com.mireto.realtimekit.media

/**
 * Camera lens types
 */
enum class CameraType {
	ULTRA_WIDE,
	WIDE,
	NORMAL,
	TELEPHOTO,
	UNKNOWN;

	override fun toString(): String {
		return when (this) {
			ULTRA_WIDE -> "Ultra wide angle"
			WIDE -> "Wide angle"
			TELEPHOTO -> "Telephoto"
			// Normal and unknown lenses get an empty label.
			NORMAL, UNKNOWN -> ""
		}
	}
}
