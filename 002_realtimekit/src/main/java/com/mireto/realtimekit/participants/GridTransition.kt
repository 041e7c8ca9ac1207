package com.mireto.realtimekit.participants

/**
 * Data class representing transitions needed when grid changes
 */
data class GridTransition(
    val toActivate: Set<String>,
    val toDeactivate: Set<String>
)
