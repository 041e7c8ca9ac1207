/*
 * Immutable value pairing a room's id with its title; data-class equality compares both.
 */
package com.mireto.realtimekit.connectedmeetings

data class CreatedRoom(
    val id: String,
    val title: String,
)
