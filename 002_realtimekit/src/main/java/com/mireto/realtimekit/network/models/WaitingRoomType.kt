/*
 * Lists waiting-room behaviours read from JSON strings that match each constant's name.
 */
package com.mireto.realtimekit.network.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

@Serializable
enum class WaitingRoomType {
    @SerialName("SKIP")
    SKIP,

    @SerialName("ON_ACCEPT")
    ON_ACCEPT,

    @SerialName("SKIP_ON_ACCEPT")
    SKIP_ON_ACCEPT,

    /**
     * JsonNames lets decoding accept either listed string, while encoding writes
     * ON_PRIVILEGED_USER_ENTRY.
     */
    @JsonNames("SKIP_ON_PRIVILEGED_USER_ENTRY", "ON_PRIVILEGED_USER_ENTRY")
    ON_PRIVILEGED_USER_ENTRY,
}
