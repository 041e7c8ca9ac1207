/*
 * Encodes an Event enum as a plain string: the constant's name is lowercased on write, then
 * uppercased and matched with Event.valueOf on read.
 */
package com.mireto.realtimekit.internal.callstats.events

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

public object EventSerializer : KSerializer<Event>  {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("event", PrimitiveKind.STRING)
    override fun serialize(encoder: Encoder, value: Event) {
        encoder.encodeString(value.name.lowercase())
    }

    override fun deserialize(decoder: Decoder): Event {
        val event = decoder.decodeString().uppercase()
        // Event.valueOf throws IllegalArgumentException when no constant has the uppercased name.
        return Event.valueOf(event)
    }
}
