/*
 * Tracks meeting initialisation, which ends either completed or failed.
 */
package com.mireto.realtimekit.models

enum class RtkMeetingState {
    NotInitialised,
    InitStarted,
    InitCompleted,
    InitFailed
}
