/*
 * Carries an algorithm name and its value for outbound serialization.
 */
package com.mireto.realtimekit.socket.events.payloadmodel.outbound

import kotlinx.serialization.Serializable

/**
 * Both fields are mutable and default to null.
 */
@Serializable
data class Fingerprint(
  var algorithm: String? = null,
  var value: String? = null,
)
