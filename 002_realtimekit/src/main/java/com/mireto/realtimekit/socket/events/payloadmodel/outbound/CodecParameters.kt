/*
 * Holds codec parameters serialized with kotlinx.serialization, mapping hyphenated JSON keys onto
 * Kotlin properties; every field defaults to null, so callers set only the ones that apply.
 */
package com.mireto.realtimekit.socket.events.payloadmodel.outbound

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The unannotated apt property keeps its own name as its JSON key.
 */
@Serializable
internal data class CodecParameters(

    @SerialName("x-google-start-bitrate")
    var xGoogleStartBitrate: Int? = null,

    var apt: Int? = null,

    @SerialName("profile-id")
    var profileId: Int? = null,

    @SerialName("packetization-mode")
    var packetizationMode: Int? = null,

    @SerialName("level-asymmetry-allowed")
    var levelAsymmetryAllowed: Int? = null,
    @SerialName("profile-level-id")
    var profileLevelId: String?=null

) {

    companion object
}
