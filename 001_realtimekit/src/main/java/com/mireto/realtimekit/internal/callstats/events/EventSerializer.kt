/*
 * Turns Event enum values into a plain string field: an event is written as its constant name in
 * lowercase and read back by uppercasing the text and looking up the constant.
 */
package com.mireto.realtimekit.internal.callstats.events

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

internal object EventSerializer : KSerializer<Event> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor(
            "event",
            kind = PrimitiveKind.STRING,
        )

    override fun serialize(
        encoder: Encoder,
        value: Event,
    ) {
        // For example, a constant named AB_C is written as "ab_c".
        encoder.encodeString(value.name.lowercase())
    }

    override fun deserialize(decoder: Decoder): Event {
        // Because the input is uppercased first, any letter case is accepted. Text that matches no
        // constant makes valueOf throw IllegalArgumentException.
        return Event.valueOf(decoder.decodeString().uppercase())
    }
}
