/*
 * Meeting session fields decoded from JSON via kotlinx.serialization; any absent key takes the
 * default shown.
 */
package com.mireto.realtimekit.network.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * roomNodeLink accepts either key spelling when decoding.
 */
@Serializable
internal data class MeetingSessionData(
    val title: String? = null,
    @JsonNames("room_node_link", "roomNodeLink")
    val roomNodeLink: String? = null,
    @SerialName("use_hive_media")
    val useHive: Boolean? = false,
    @SerialName("sfu")
    val sfu: Int = 1,
)
