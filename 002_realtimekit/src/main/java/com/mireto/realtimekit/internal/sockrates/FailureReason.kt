package com.mireto.realtimekit.internal.sockrates

/**
 * Base sealed class for all failure reasons.
 */
sealed class FailureReason
