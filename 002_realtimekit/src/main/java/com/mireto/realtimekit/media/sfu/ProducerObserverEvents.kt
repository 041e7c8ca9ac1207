package com.mireto.realtimekit.media.sfu

import com.mireto.realtimekit.internal.media.webrtc.producer.Producer

/** Events a producer reports about itself and its send transport (RtkSfuClient.handleProducer). */
internal sealed interface ProducerObserverEvent

internal class SendTrackStart(val producerKind: String) : ProducerObserverEvent
internal object ProducerTransportClose : ProducerObserverEvent
internal object ProducerTransportConnect : ProducerObserverEvent
internal class ProducerClose(val producer: Producer) : ProducerObserverEvent
/** kind is the producer's media kind, "audio" or "video". */
internal class ProducerTransportConnectionFailed(val kind: String) : ProducerObserverEvent
internal object ProducerTransportStateChange : ProducerObserverEvent
internal class ProducerTransportConnectionStateChange(val state: String) : ProducerObserverEvent
internal class ProducerClosed(val producer: Producer) : ProducerObserverEvent
