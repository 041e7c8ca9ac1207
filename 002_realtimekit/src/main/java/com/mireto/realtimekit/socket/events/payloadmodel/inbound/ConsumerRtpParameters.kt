package com.mireto.realtimekit.socket.events.payloadmodel.inbound

import kotlinx.serialization.Serializable

/**
 * RTP parameters sent with a new consumer. No caller reads them, so no field is decoded; the
 * default instance stands in when the payload omits them.
 */
@Serializable
internal class ConsumerRtpParameters
