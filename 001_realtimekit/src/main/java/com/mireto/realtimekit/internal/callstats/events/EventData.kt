/*
 * Defines the closed set of metadata payloads an event can carry; as a sealed serializable class,
 * each instance is written with a type discriminator naming its subclass, so it decodes back to
 * the same subclass.
 */
package com.mireto.realtimekit.internal.callstats.events

import com.mireto.realtimekit.internal.callstats.models.ConsumerStatistics
import com.mireto.realtimekit.internal.callstats.models.NetworkInformation
import com.mireto.realtimekit.internal.callstats.models.NetworkQualityInformation
import com.mireto.realtimekit.internal.callstats.models.ProducerStatistics
import kotlinx.serialization.Serializable

/**
 * The metaData an [EventEntry] carries; most events carry [EmptyData].
 */
@Serializable
internal sealed class EventData {
    /**
     * An object, so it is written with only its type and no fields.
     */
    @Serializable
    internal object EmptyData : EventData()

    @Serializable
    internal class CallJoinData(val peerMetaData: PeerMetaData) : EventData()

    /**
     * Each part is nullable, so stats can be sent with any transport or stream list absent.
     */
    @Serializable
    internal class PingStatsData(
        val producerTransportStats: TransportStatistics?,
        val consumerTransportStats: TransportStatistics?,
        val producerStats: List<ProducerStatistics>?,
        val consumerStats: List<ConsumerStatistics>?,
    ) : EventData()

    @Serializable
    internal class PreCallTestData(val networkInfo: NetworkInformation) : EventData()

    @Serializable
    internal class NetworkQualityTestData(val networkQuality: NetworkQualityInformation) : EventData()
}
