/*
 * Holds inbound device details in mutable fields that default to false or null, so an empty
 * instance is valid.
 */
package com.mireto.realtimekit.socket.events.payloadmodel.inbound

internal data class Device(
    var isMobile: Boolean = false,
    var sdkName: String? = null,
    var browserName: String? = null,
    var osName: String? = null,
    var browserVersion: String? = null,
    var osVersionName: String? = null,
    var engineName: String? = null
)
