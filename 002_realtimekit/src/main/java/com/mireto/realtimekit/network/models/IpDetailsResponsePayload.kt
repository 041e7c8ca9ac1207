/*
 * Holds IP lookup details decoded by kotlinx.serialization, with the "loc" value converted to a
 * nullable GeoLocation by GeoLocationAsStringSerializer.
 */
package com.mireto.realtimekit.network.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import media.edge.GeoLocation

/**
 * Missing keys fall back to the defaults; copy() shares the internal constructor's visibility, so
 * code outside the module cannot construct or copy instances.
 */
@Serializable
@ConsistentCopyVisibility
data class IpDetailsResponsePayload internal constructor(
  val city: String = "",
  val country: String = "",
  val region: String = "",
  @SerialName("loc")
  @Serializable(with = GeoLocationAsStringSerializer::class)
  val location: GeoLocation? = null,
  val timezone: String = "",
  val ip: String = "",
  val postal: String = "",
)
