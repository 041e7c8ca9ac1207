/*
 * Describes a device as a serializable data class, with each JSON key mapped to the property of
 * the same name.
 */
package com.mireto.realtimekit.socket.events.payloadmodel.inbound

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so JSON lacking any key still decodes: isMobile becomes false and
 * each string field becomes null.
 */
@Serializable
data class Device(
    @SerialName("isMobile")
    var isMobile: Boolean = false,
    @SerialName("sdkName")
    var sdkName: String? = null,
    @SerialName("browserName")
    var browserName: String? = null,
    @SerialName("osName")
    var osName: String? = null,
    @SerialName("browserVersion")
    var browserVersion: String? = null,
    @SerialName("osVersionName")
    var osVersionName: String? = null,
    @SerialName("engineName")
    var engineName: String? = null
)
