/*
 * Holds the codes and default messages for AudioError and names its subclasses for
 * ErrorStringProvider; AudioError's toString hands itself to this object's errorToString.
 */
package com.mireto.realtimekit.self.errors

import com.mireto.realtimekit.errors.ErrorStringProvider

/**
 * Audio Error Constants
 */
object AudioErrorUtils : ErrorStringProvider<AudioError>() {

    // --------------------------------
    // User Correctable errors
    // --------------------------------

    const val ERR_CODE_PRESET_PERMISSION_DENIED = 2100
    /**
     * AudioError passes the literals 2100, 2101 and 2102 itself rather than these constants, so
     * both places must be changed together.
     */
    const val ERR_CODE_DEVICE_PERMISSION_DENIED = 2101

    // --------------------------------
    // System/Internal errors
    // --------------------------------

    const val ERR_CODE_AUDIO_OPERATION_FAILED = 2102

    // --------------------------------
    // Error Messages
    // --------------------------------

    const val ERR_MSG_PRESET_PERMISSION_DENIED = "User does not have permission to share audio in the meeting."
    const val ERR_MSG_DEVICE_PERMISSION_DENIED = "Microphone access is denied. Please request permission to use the microphone."
    /**
     * Used only when AudioOperationFailed gets a null errorMessage; any non-null text replaces it.
     */
    const val ERR_MSG_AUDIO_OPERATION_FAILED = "Audio operation failed. Please try again. If the issue persists, contact support."

    override fun getErrorClassName(error: AudioError): String {
        // Matches by type, so the two singleton objects and every new AudioOperationFailed
        // instance each get a fixed name.
        return when (error) {
            is AudioError.PresetPermissionDenied -> "PresetPermissionDenied"
            is AudioError.DevicePermissionDenied -> "DevicePermissionDenied"
            is AudioError.AudioOperationFailed -> "AudioOperationFailed"
            else -> "AudioError"
        }
    }
}
