/*
 * Kinds of permission, each with a short label for display.
 */
package com.mireto.realtimekit.media

enum class PermissionType(val displayName: String) {
    CAMERA("Camera"),
    MICROPHONE("Mic"),
    STORAGE("Storage"),
    BLUETOOTH("Bluetooth")
}
