package com.mireto.realtimekit.internal.callstats.events

import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.Serializable
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.SerializationConstructorMarker
import kotlinx.serialization.internal.throwMissingFieldException
import kotlin.jvm.JvmStatic

@Serializable
internal sealed class EventEntry {

    companion object {
        /**
         * Returns the serializer for the whole sealed hierarchy, taken from a cached delegate.
         */
        fun serializer(): KSerializer<EventEntry> {
            return getCachedSerializer() as KSerializer<EventEntry>
        }

        private fun getCachedSerializer(): KSerializer<*> {
            @Suppress("UNCHECKED_CAST")
            return cachedSerializerDelegate.value
        }

    }

    @Serializable
    internal class AudioOnEntry : EventEntry {

        /**
         * Declared var while metaData and event are val, so the timestamp can be reassigned after
         * construction.
         */
        override var timestamp: Instant

        override val metaData: EventData

        override val event: Event

        /**
         * Entries built in code always carry AUDIO_ON as their event. Only decoded input can
         * supply a different event value.
         */
        constructor(timestamp: Instant, metaData: EventData) : super() {
            this.timestamp = timestamp
            this.metaData = metaData
            this.event = Event.AUDIO_ON
        }

        // seen0 has one bit per element present in the decoded input
        @Suppress("PLUGIN_ERROR")
        @OptIn(ExperimentalSerializationApi::class)
        constructor(seen0: Int, timestamp: Instant?, metaData: EventData?, event: Event?, serializationConstructorMarker: SerializationConstructorMarker?) : super(seen0, serializationConstructorMarker) {
            // Bits 1 and 2 (mask 3) stand for timestamp and metaData, which have no default; if
            // either is absent decoding fails here, before the non-null assertions below could
            // throw a less helpful NullPointerException.
            if (3 != (3 and seen0)) {
                throwMissingFieldException(seen0, 3, `$serializer`.descriptor)
            }
            this.timestamp = timestamp!!
            this.metaData = metaData!!
            // Bit 4 marks the event element. When the input omits it, the entry falls back to
            // AUDIO_ON, so a payload without "event" still decodes to the right kind.
            if (4 == (seen0 and 4)) {
                this.event = event!!
            } else {
                this.event = Event.AUDIO_ON
            }
        }

        /**
         * Hand-written form of the plugin serializer. Field order and the seen0 bitmask must stay
         * in step with the decoding constructor.
         */
        object `$serializer` : GeneratedSerializer<AudioOnEntry> {

            /**
             * The three elements are at indices 0 timestamp, 1 metaData, 2 event. Only event is
             * optional. The seen0 bits and the encode and decode indices depend on this order.
             */
            override val descriptor = PluginGeneratedSerialDescriptor("com.mireto.realtimekit.internal.callstats.events.EventEntry.AudioOnEntry", this, 3)
            init {
                descriptor.addElement("timestamp", false)
                descriptor.addElement("metaData", false)
                descriptor.addElement("event", true)
            }

            override fun serialize(encoder: Encoder, value: AudioOnEntry) {
                val desc = descriptor
                val output = encoder.beginStructure(desc)
                AudioOnEntry.Companion.`write$Self$core`(value, output, desc)
                output.endStructure(desc)
            }

            override fun deserialize(decoder: Decoder): AudioOnEntry {
                val desc = descriptor
                var seen0 = 0
                var local0: Instant? = null
                var local1: EventData? = null
                var local2: Event? = null
                val input = decoder.beginStructure(desc)
                // A sequential decoder gives every element in index order, so all three bits get
                // set without looking up indices. For example, seen0 ends as 1 or 2 or 4 = 7.
                if (input.decodeSequentially()) {
                    local0 = input.decodeSerializableElement(desc, 0, InstantIso8601Serializer, null)
                    seen0 = 1
                    local1 = input.decodeSerializableElement(desc, 1, childSerializers[1]!!.value as DeserializationStrategy<EventData>, null)
                    seen0 = seen0 or 2
                    local2 = input.decodeSerializableElement(desc, 2, EventSerializer, null)
                    seen0 = seen0 or 4
                } else {
                    // Otherwise elements may arrive in any order or be missing. The loop ends on
                    // the -1 decodeElementIndex returns at the end of the structure, and any index
                    // above 2 is rejected as unknown.
                    var i = 0
                    while (i != -1) {
                        i = input.decodeElementIndex(desc)
                        when (i) {
                            -1 -> break
                            0 -> {
                                // The previous value is passed in so that a repeated key is
                                // decoded against what is already held rather than from scratch.
                                local0 = input.decodeSerializableElement(desc, 0, InstantIso8601Serializer, local0)
                                seen0 = seen0 or 1
                            }
                            1 -> {
                                local1 = input.decodeSerializableElement(desc, 1, childSerializers[1]!!.value as DeserializationStrategy<EventData>, local1)
                                seen0 = seen0 or 2
                            }
                            2 -> {
                                local2 = input.decodeSerializableElement(desc, 2, EventSerializer, local2)
                                seen0 = seen0 or 4
                            }
                            else -> throw UnknownFieldException(i)
                        }
                    }

                }
                input.endStructure(desc)
                return AudioOnEntry(seen0, local0, local1, local2, null)
            }

            override fun childSerializers(): Array<KSerializer<*>> {
                return arrayOf(InstantIso8601Serializer, childSerializers[1]!!.value, EventSerializer)
            }

        }

        companion object {
            @JvmStatic
            fun `write$Self$core`(self: AudioOnEntry, output: CompositeEncoder, serialDesc: SerialDescriptor) {
                // The parent's fields are written first, using the same descriptor, before the
                // subclass's own elements.
                EventEntry.`write$Self`(self, output, serialDesc)
                output.encodeSerializableElement(serialDesc, 0, InstantIso8601Serializer, self.timestamp)
                output.encodeSerializableElement(serialDesc, 1, childSerializers[1]!!.value as SerializationStrategy<EventData>, self.metaData)
                // The event is written only when the format asks for defaults or the value differs
                // from AUDIO_ON. The decoding constructor restores AUDIO_ON when it is missing, so
                // round trips keep the same value.
                if (output.shouldEncodeElementDefault(serialDesc, 2) || self.event != Event.AUDIO_ON) {
                    output.encodeSerializableElement(serialDesc, 2, EventSerializer, self.event)
                }

            }

            fun serializer(): KSerializer<AudioOnEntry> {
                return `$serializer`
            }

            /**
             * Only index 1 (EventData) has a lazily created serializer. Indices 0 and 2 use fixed
             * serializer objects, so those slots are null and must never be dereferenced.
             * PUBLICATION allows concurrent first use to build the serializer more than once, but
             * only one instance is kept.
             */
            private val childSerializers: Array<Lazy<KSerializer<*>>?> = arrayOf(null, lazy(LazyThreadSafetyMode.PUBLICATION) { EventData.Companion.serializer() }, null)
        }

    }

    @Serializable
    internal class AudioPlaybackFailureEntry : EventEntry {

        override var timestamp: Instant

        override val metaData: EventData

        override val event: Event

        /**
         * Entries built in code always carry AUDIO_PLAY_FAILED as their event.
         */
        constructor(timestamp: Instant, metaData: EventData) : super() {
            this.timestamp = timestamp
            this.metaData = metaData
            this.event = Event.AUDIO_PLAY_FAILED
        }

        // seen0 has one bit per element present in the decoded input
        @Suppress("PLUGIN_ERROR")
        @OptIn(ExperimentalSerializationApi::class)
        constructor(seen0: Int, timestamp: Instant?, metaData: EventData?, event: Event?, serializationConstructorMarker: SerializationConstructorMarker?) : super(seen0, serializationConstructorMarker) {
            // Mask 3 covers timestamp (bit 1) and metaData (bit 2); missing either one raises a
            // missing-field error naming the fields from this descriptor.
            if (3 != (3 and seen0)) {
                throwMissingFieldException(seen0, 3, `$serializer`.descriptor)
            }
            this.timestamp = timestamp!!
            this.metaData = metaData!!
            // When bit 4 is unset, the event falls back to AUDIO_PLAY_FAILED, matching the value
            // the public constructor sets.
            if (4 == (seen0 and 4)) {
                this.event = event!!
            } else {
                this.event = Event.AUDIO_PLAY_FAILED
            }
        }

        /**
         * Same structure as the AudioOnEntry serializer. Only the class name and the default event
         * differ.
         */
        object `$serializer` : GeneratedSerializer<AudioPlaybackFailureEntry> {

            override val descriptor = PluginGeneratedSerialDescriptor("com.mireto.realtimekit.internal.callstats.events.EventEntry.AudioPlaybackFailureEntry", this, 3)
            init {
                descriptor.addElement("timestamp", false)
                descriptor.addElement("metaData", false)
                descriptor.addElement("event", true)
            }

            override fun serialize(encoder: Encoder, value: AudioPlaybackFailureEntry) {
                val desc = descriptor
                val output = encoder.beginStructure(desc)
                AudioPlaybackFailureEntry.Companion.`write$Self$core`(value, output, desc)
                output.endStructure(desc)
            }

            override fun deserialize(decoder: Decoder): AudioPlaybackFailureEntry {
                val desc = descriptor
                var seen0 = 0
                var local0: Instant? = null
                var local1: EventData? = null
                var local2: Event? = null
                val input = decoder.beginStructure(desc)
                if (input.decodeSequentially()) {
                    local0 = input.decodeSerializableElement(desc, 0, InstantIso8601Serializer, null)
                    seen0 = 1
                    local1 = input.decodeSerializableElement(desc, 1, childSerializers[1]!!.value as DeserializationStrategy<EventData>, null)
                    seen0 = seen0 or 2
                    local2 = input.decodeSerializableElement(desc, 2, EventSerializer, null)
                    seen0 = seen0 or 4
                } else {
                    var i = 0
                    while (i != -1) {
                        i = input.decodeElementIndex(desc)
                        when (i) {
                            -1 -> break
                            0 -> {
                                local0 = input.decodeSerializableElement(desc, 0, InstantIso8601Serializer, local0)
                                seen0 = seen0 or 1
                            }
                            1 -> {
                                local1 = input.decodeSerializableElement(desc, 1, childSerializers[1]!!.value as DeserializationStrategy<EventData>, local1)
                                seen0 = seen0 or 2
                            }
                            2 -> {
                                local2 = input.decodeSerializableElement(desc, 2, EventSerializer, local2)
                                seen0 = seen0 or 4
                            }
                            else -> throw UnknownFieldException(i)
                        }
                    }

                }
                input.endStructure(desc)
                return AudioPlaybackFailureEntry(seen0, local0, local1, local2, null)
            }

            override fun childSerializers(): Array<KSerializer<*>> {
                return arrayOf(InstantIso8601Serializer, childSerializers[1]!!.value, EventSerializer)
            }

        }

        companion object {
            @JvmStatic
            fun `write$Self$core`(self: AudioPlaybackFailureEntry, output: CompositeEncoder, serialDesc: SerialDescriptor) {
                EventEntry.`write$Self`(self, output, serialDesc)
                output.encodeSerializableElement(serialDesc, 0, InstantIso8601Serializer, self.timestamp)
                output.encodeSerializableElement(serialDesc, 1, childSerializers[1]!!.value as SerializationStrategy<EventData>, self.metaData)
                // The event is left out when it equals AUDIO_PLAY_FAILED, unless the format asks
                // for defaults. This relies on the decoding constructor using the same default.
                if (output.shouldEncodeElementDefault(serialDesc, 2) || self.event != Event.AUDIO_PLAY_FAILED) {
                    output.encodeSerializableElement(serialDesc, 2, EventSerializer, self.event)
                }

            }

            fun serializer(): KSerializer<AudioPlaybackFailureEntry> {
                return `$serializer`
            }

            /**
             * Same layout as in AudioOnEntry: only slot 1 is filled, and it is built lazily on
             * first use.
             */
            private val childSerializers: Array<Lazy<KSerializer<*>>?> = arrayOf(null, lazy(LazyThreadSafetyMode.PUBLICATION) { EventData.Companion.serializer() }, null)
        }

    }

}
