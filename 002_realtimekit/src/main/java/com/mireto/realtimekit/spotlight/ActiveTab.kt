/*
 * Data class for a tab spotlit in the room, identified by id, type and owning user id.
 */
package com.mireto.realtimekit.spotlight

data class ActiveTab(val id: String, val type: ActiveTabType, val userId: String)
