/*
 * Holds the ICE lite flag, password and username fragment as a serializable class, every field
 * optional.
 */
package com.mireto.realtimekit.socket.events.payloadmodel.outbound

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so an instance can be built empty and filled later.
 */
@Serializable
data class IceParameters(var iceLite: Boolean? = null,
                         var password: String? = null,
                         var usernameFragment: String? = null)
