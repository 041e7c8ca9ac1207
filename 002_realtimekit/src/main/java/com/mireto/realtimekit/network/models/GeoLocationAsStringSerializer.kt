/*
 * Converts a GeoLocation to a single "latitude,longitude" string for kotlinx serialization and
 * parses such a string back. The descriptor declares a primitive string kind, so the location
 * appears as one plain string value rather than an object.
 */
package com.mireto.realtimekit.network.models

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import media.edge.GeoLocation

internal object GeoLocationAsStringSerializer : KSerializer<GeoLocation> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("GeoLocation", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: GeoLocation) {
        encoder.encodeString("${value.latitude},${value.longitude}")
    }

    override fun deserialize(decoder: Decoder): GeoLocation {
        val value = decoder.decodeString()
        // For example, "12.5,-3.25" splits into ["12.5", "-3.25"], and any parts after the second
        // are ignored.
        val latlon = value.split(',')

        // Malformed input falls back to 0,0
        return try {
            // A missing second part or a non-numeric part throws here, which sends decoding to the
            // catch.
            GeoLocation(latlon[0].toFloat(), latlon[1].toFloat())
        } catch (e: Exception) {
            GeoLocation(0f, 0f)
        }
    }

}
